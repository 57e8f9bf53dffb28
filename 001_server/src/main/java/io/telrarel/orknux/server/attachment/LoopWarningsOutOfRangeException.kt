/*
 * Rejects a number of warnings outside MIN_WARNINGS..MAX_WARNINGS, and its message names both
 * bounds.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class LoopWarningsOutOfRangeException(val count: Int) : RuntimeException(
    "$count is not a number of warnings to give a repeating turn. Choose between $MIN_WARNINGS and $MAX_WARNINGS."
), Refusal {

    /**
     * Hands back the rejected count under the key "count".
     */
    override val arguments: Map<String, Int>
        get() = mapOf("count" to count)
}
