/*
 * Immutable argument and expression pair with the same two fields, compared by value.
 */
package io.telrarel.orknux.server.action

data class ArgumentMappingView(val argument: String, val expression: String)
