package io.telrarel.orknux.server.schedule

/**
 * A request for a schedule: a [note], a cadence given as [everySeconds] or as a [cron] expression
 * (with an optional [timezone]), and an optional end given as [until] (an ISO datetime) or [times].
 */
data class ScheduleRequest(
    val note: String,
    val everySeconds: Long? = null,
    val cron: String? = null,
    val timezone: String? = null,
    val until: String? = null,
    val times: Int? = null,
)
