package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Refuses removing one of the three research modes every workspace has.
 */
class ResearchModeSeededException(
    val mode: String,
) : RuntimeException("$mode is one of the three research modes every workspace has, and stays"),
    Refusal {
    /**
     * Names the seeded mode whose removal was refused.
     */
    override val arguments: Map<String, String> get() = mapOf("mode" to mode)
}
