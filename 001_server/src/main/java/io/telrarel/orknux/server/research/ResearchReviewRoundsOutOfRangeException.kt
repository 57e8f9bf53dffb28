package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/** A number of review rounds below the least allowed. */
class ResearchReviewRoundsOutOfRangeException(val rounds: Int, val least: Int) :
    RuntimeException("$rounds is not a number of review rounds; choose $least or more"), Refusal {

    /**
     * Both numbers are passed as arguments so a client can say which value was refused and the
     * least allowed.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("rounds" to rounds, "least" to least)
}
