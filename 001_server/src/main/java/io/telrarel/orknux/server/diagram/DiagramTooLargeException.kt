package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A diagram would hold more nodes and connections than allowed.
 */
class DiagramTooLargeException(
    val count: Int,
    val most: Int,
) : RuntimeException(
        "A diagram holds at most $most nodes and connections, and this one would hold $count",
    ),
    Refusal {
    /**
     * The keys "count" and "most" carry the two numbers that the refusal message is built from.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("count" to count, "most" to most)
}
