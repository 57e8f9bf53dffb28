package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Thrown when a sheet would hold formatting for more cells than it may.
 */
class SheetFormatsTooManyException(val count: Int, val most: Int) :
    RuntimeException("A sheet holds formatting for at most $most cells, and this one would hold $count"),
    Refusal {
    /**
     * Both numbers are passed as integers. For example, count 1200 with most 1000 reads as 1200
     * cells asked for against a limit of 1000.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count, "most" to most)
}
