package io.telrarel.orknux.shell

/** The tokens a conversation has used and what they cost, as the status bar and /usage show them. */
data class Usage(
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cachedInputTokens: Long = 0,
    val cost: Double? = null,
)
