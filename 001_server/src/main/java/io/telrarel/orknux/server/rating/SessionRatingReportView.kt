package io.telrarel.orknux.server.rating

/** Rating report for one filtered period. */
data class SessionRatingReportView(
    val total: Int,
    val average: Double?,
    val counts: List<Int>,
    val days: List<RatingDayView>,
    val rows: List<SessionRatingView>,
)
