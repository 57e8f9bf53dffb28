package io.telrarel.orknux.server.errors

/**
 * Everything the error report renders.
 */
data class ErrorReportView(
    val total: Int,
    val counts: List<ErrorCountView>,
    val often: List<ErrorSubjectView>,
    val days: List<ErrorDayView>,
    val rows: List<ErrorRecordView>
)
