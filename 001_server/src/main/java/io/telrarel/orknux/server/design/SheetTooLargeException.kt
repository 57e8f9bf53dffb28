package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A sheet would hold more filled cells than one sheet is allowed to hold.
 */
class SheetTooLargeException(
    val count: Int,
    val most: Int
) : RuntimeException("A sheet holds at most $most filled cells, and this one would hold $count"), Refusal {
    /**
     * Both numbers go out, so a refusal can say how far over the limit the sheet is.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("count" to count, "most" to most)
}
