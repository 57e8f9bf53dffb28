package io.telrarel.orknux.server.flag

/**
 * The Session Flags report: aggregate counts, the per-day buckets in [days] and the flag
 * list in [rows].
 */
data class SessionFlagReportView(
    val total: Int,
    val open: Int,
    val security: Int,
    val technical: Int,
    val highest: Int?,
    val days: List<SessionFlagDayView>,
    val rows: List<SessionFlagView>,
)
