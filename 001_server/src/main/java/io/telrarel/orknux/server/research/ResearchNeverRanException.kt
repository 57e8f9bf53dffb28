package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Ordered to start again from a given step, on a research that never ran.
 */
internal class ResearchNeverRanException(val id: Long) :
    RuntimeException("Research $id never started a run to restart"),
    Refusal {
        /**
         * The id is exposed as a named argument so the refusal can name the research.
         */
        override val arguments: Map<String, Long> get() = mapOf("id" to id)
    }
