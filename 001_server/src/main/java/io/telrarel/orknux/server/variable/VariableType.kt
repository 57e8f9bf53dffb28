/*
 * The fixed set of four value types a variable can have.
 */
package io.telrarel.orknux.server.variable

enum class VariableType { STRING, NUMBER, BOOLEAN, LIST }
