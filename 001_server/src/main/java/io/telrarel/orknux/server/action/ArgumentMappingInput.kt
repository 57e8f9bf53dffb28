/*
 * Immutable argument and expression pair; as a data class, it compares by value.
 */
package io.telrarel.orknux.server.action

data class ArgumentMappingInput(val argument: String, val expression: String)
