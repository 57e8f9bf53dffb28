/*
 * Refusal thrown when the root revert minutes fall outside 1 to 1440; both the message and the
 * arguments map echo the rejected value.
 */
package io.telrarel.orknux.server.logging

import io.telrarel.orknux.server.graphql.Refusal

class LogRootRevertOutOfRangeException(val minutes: Int) :
    RuntimeException(
        "$minutes is not a number of minutes the root may stay below INFO. " +
            "Choose between $MIN_ROOT_REVERT_MINUTES and $MAX_ROOT_REVERT_MINUTES.",
    ),
    Refusal {
    override val arguments = mapOf("minutes" to minutes)
}
