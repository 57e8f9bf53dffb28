package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Refuses a wireframe that would hold [count] elements when at most [most]
 * are allowed.
 */
class WireframeTooLargeException(val count: Int, val most: Int) : RuntimeException(
    "A wireframe holds at most $most elements, and this one would hold $count"
), Refusal {

    /**
     * Exposed as arguments so the refusal message can be built from the two numbers.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count, "most" to most)
}
