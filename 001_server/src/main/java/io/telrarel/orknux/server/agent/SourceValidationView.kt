/*
 * The result of a validation: a flag, an optional message, and an optional line and column.
 */
package io.telrarel.orknux.server.agent

data class SourceValidationView(
    val valid: Boolean,
    val message: String?,
    val line: Int?,
    val column: Int?,
)
