package io.telrarel.orknux.server.usage

/**
 * One day's usage totals. Tokens are doubles; cost is null when nothing was priced.
 */
data class UsageDayView(
    val day: String,
    val inputTokens: Double,
    val cachedInputTokens: Double,
    val outputTokens: Double,
    val cost: String?,
    val partlyUnpriced: Boolean,
    /** Sessions active that day. */
    val sessions: Int = 0,
    /** Calls recorded that day. */
    val calls: Int = 0,
)
