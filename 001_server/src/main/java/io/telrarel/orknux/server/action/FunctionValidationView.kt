/*
 * Holds a validity flag with an optional message and line-and-column position.
 */
package io.telrarel.orknux.server.action

data class FunctionValidationView(val valid: Boolean, val message: String?, val line: Int?, val column: Int?)
