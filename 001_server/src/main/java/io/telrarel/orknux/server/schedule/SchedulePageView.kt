package io.telrarel.orknux.server.schedule

/** A page of schedules. */
data class SchedulePageView(
    val content: List<ScheduleView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
)
