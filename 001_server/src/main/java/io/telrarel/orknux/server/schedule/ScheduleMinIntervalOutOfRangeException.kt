package io.telrarel.orknux.server.schedule

import io.telrarel.orknux.server.graphql.Refusal

/** The shortest interval a schedule may be set to was set outside the allowed range. */
class ScheduleMinIntervalOutOfRangeException(val seconds: Int) :
    RuntimeException(
        "$seconds is not an interval a schedule can be held to. " +
            "Choose between ${SCHEDULE_MIN_INTERVAL_RANGE.first} and ${SCHEDULE_MIN_INTERVAL_RANGE.last}.",
    ),
    Refusal {
    /**
     * The rejected interval is exposed so the error carries the value that was refused, alongside
     * the range named in the message.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("seconds" to seconds)
}
