package io.telrarel.orknux.server.usage

/**
 * One person's usage within a bucket. Tokens are always counted even when cost is partial or null.
 */
data class UsagePersonView(
    /** Aggregation bucket. */
    val key: String,
    val source: PromptSource,
    /** Key identifying the person. */
    val personKey: String,
    /** Display name, if known. */
    val name: String?,
    /** Owning connection, if any. */
    val connectionName: String?,
    /** Session count. */
    val sessions: Int,
    val inputTokens: Double,
    val cachedInputTokens: Double,
    val outputTokens: Double,
    /** Formatted cost; null when nothing was priced. */
    val cost: String?,
    /** True when some of this person's usage had no price. Tokens still accounted. */
    val partlyUnpriced: Boolean,
    /** Time of the most recent activity. */
    val lastActiveAt: String,
)
