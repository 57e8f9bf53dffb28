package io.telrarel.orknux.server.action

/**
 * A suggested piece of code, with an optional note about it.
 */
data class FunctionCodeSuggestionView(
    val code: String,
    val note: String?,
)
