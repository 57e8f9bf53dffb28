package io.telrarel.orknux.server.design

/**
 * Offset and length mark the matched stretch of the checked text.
 */
data class GrammarMatchView(
    val offset: Int,
    val length: Int,
    val message: String,
    val shortMessage: String?,
    val replacements: List<String>,
    val rule: String,
    /**
     * Whether this is a spelling matter rather than a grammar suggestion.
     */
    val spelling: Boolean,
)
