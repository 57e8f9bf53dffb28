package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A number of minutes a task can be left queued for that is out of range.
 */
class TaskSweepIntervalOutOfRangeException(val minutes: Int) : RuntimeException(
    "$minutes is not a number of minutes a task can be left queued for. " +
            "Choose between 1 and 1440."
), Refusal {
    /**
     * Passes the refused value as "minutes"; the accepted range is 1 to 1440 minutes.
     */
    override val arguments: Map<String, Int> get() = mapOf("minutes" to minutes)
}
