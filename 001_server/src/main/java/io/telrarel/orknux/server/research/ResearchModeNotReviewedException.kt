package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A mode asked for a review whose workflow has no Review step.
 */
class ResearchModeNotReviewedException(
    val mode: String,
) : RuntimeException("The research mode $mode has no Review step in its workflow, so it cannot be reviewed"),
    Refusal {
    /**
     * Names the mode so the refusal can say which one lacks a Review step.
     */
    override val arguments: Map<String, String> get() = mapOf("mode" to mode)
}
