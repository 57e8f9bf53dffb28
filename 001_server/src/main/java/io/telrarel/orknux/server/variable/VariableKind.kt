/*
 * The two kinds a variable can be: a plain value or a secret.
 */
package io.telrarel.orknux.server.variable

enum class VariableKind { VALUE, SECRET }
