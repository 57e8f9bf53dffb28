package io.telrarel.orknux.server.usage

/**
 * The payload the report UI renders: token totals, the priced cost, the
 * [sessions]/[unattributedTokens] figures and the page of [UsagePersonView] [rows].
 */
data class UsageReportView(
    val inputTokens: Double,
    val cachedInputTokens: Double,
    val outputTokens: Double,
    /** Priced total; null when there is none. */
    val cost: String?,
    val partlyUnpriced: Boolean,
    val people: Int,
    val sessions: Int,
    val unattributedTokens: Double,
    val total: Int,
    val rows: List<UsagePersonView>,
)
