/*
 * Turns an AgentSchedule into a flat response object, adding a session title supplied by the
 * caller and rendering every timestamp as its toString text.
 */
package io.telrarel.orknux.server.schedule

/** Wire view of a schedule. */
data class ScheduleView(
    val id: Long,
    val sessionId: Long,
    val sessionTitle: String?,
    val agentName: String,
    val note: String,
    val everySeconds: Int?,
    val cron: String?,
    val timezone: String?,
    val status: ScheduleStatus,
    val runs: Int,
    val times: Int?,
    val until: String?,
    val createdAt: String,
    val nextRunAt: String?,
    val lastRunAt: String?,
    val finishedAt: String?,
    val outcome: String?,
) {
    companion object {
        /**
         * requireNotNull throws IllegalArgumentException when the schedule has no id, so only
         * schedules that already carry one can be converted. maxRuns is exposed as times and
         * untilAt as until. The safe-call toString keeps absent timestamps null instead of
         * producing the text "null".
         */
        fun of(schedule: AgentSchedule, sessionTitle: String?) = ScheduleView(
            id = requireNotNull(schedule.id),
            sessionId = schedule.sessionId,
            sessionTitle = sessionTitle,
            agentName = schedule.agentName,
            note = schedule.note,
            everySeconds = schedule.everySeconds,
            cron = schedule.cron,
            timezone = schedule.timezone,
            status = schedule.status,
            runs = schedule.runs,
            times = schedule.maxRuns,
            until = schedule.untilAt?.toString(),
            createdAt = schedule.createdAt.toString(),
            nextRunAt = schedule.nextRunAt?.toString(),
            lastRunAt = schedule.lastRunAt?.toString(),
            finishedAt = schedule.finishedAt?.toString(),
            outcome = schedule.outcome,
        )
    }
}
