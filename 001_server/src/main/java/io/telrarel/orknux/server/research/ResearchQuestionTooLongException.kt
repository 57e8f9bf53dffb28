package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The research question is longer than allowed.
 */
internal class ResearchQuestionTooLongException(val most: Int) :
    RuntimeException("A research question is at most $most characters"),
    Refusal {
    /**
     * The limit is passed on as an argument, so the message reports the configured maximum.
     */
    override val arguments: Map<String, Int> get() = mapOf("most" to most)
}
