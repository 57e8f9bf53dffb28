package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A number of workflow steps allowed to run at once that is out of range.
 */
class StepsAtOnceOutOfRangeException(val count: Int) : RuntimeException(
    "$count is not a number of workflow steps that can run at once. Choose between 1 and 32."
), Refusal {
    /**
     * Passes the refused count as "count"; at least one step must always be allowed to run.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}
