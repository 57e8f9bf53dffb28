package io.telrarel.orknux.server.llm

/**
 * What a session has cost so far.
 *
 * [partlyUnpriced] marks a [cost] that leaves some calls unpriced and so is a lower bound.
 */
data class SessionSpendView(
    val inputTokens: Long,
    val outputTokens: Long,
    val cachedInputTokens: Long,
    val cost: String?,
    val partlyUnpriced: Boolean,
)
