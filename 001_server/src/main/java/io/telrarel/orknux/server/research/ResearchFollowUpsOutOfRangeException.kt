package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Refused when fewer follow-up questions are asked for than the least allowed.
 */
class ResearchFollowUpsOutOfRangeException(
    val count: Int,
    val least: Int,
) : RuntimeException("$count is not a number of follow-up questions; choose $least or more"),
    Refusal {

    /**
     * These values fill the refusal's message for the client, keyed by name.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count, "least" to least)
}
