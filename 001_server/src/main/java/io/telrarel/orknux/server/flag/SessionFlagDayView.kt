package io.telrarel.orknux.server.flag

/**
 * Per-day bucket inside [SessionFlagReportView].
 */
data class SessionFlagDayView(
    val day: String,
    val security: Int,
    val technical: Int,
    val severities: List<Int>,
)
