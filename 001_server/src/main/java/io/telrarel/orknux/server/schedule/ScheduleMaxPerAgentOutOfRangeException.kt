package io.telrarel.orknux.server.schedule

import io.telrarel.orknux.server.graphql.Refusal

/** The number of schedules an agent may hold was set outside the allowed range. */
class ScheduleMaxPerAgentOutOfRangeException(val count: Int) :
    RuntimeException(
        "$count is not a number of schedules an agent can be allowed. " +
            "Choose between ${SCHEDULE_MAX_PER_AGENT_RANGE.first} and ${SCHEDULE_MAX_PER_AGENT_RANGE.last}.",
    ),
    Refusal {
    /**
     * The rejected count is exposed so the error carries the value that was refused, alongside the
     * range named in the message.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("count" to count)
}
