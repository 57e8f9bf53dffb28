package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A cache lifetime outside 0 to 10080 minutes (a week); the refusal carries the `minutes` given.
 */
class DiagramFetchMinutesInvalidException(
    val minutes: Int,
) : RuntimeException("A copy is kept from 0 to 10080 minutes, not $minutes"),
    Refusal {
    /**
     * The refusal's arguments hold the rejected value under the key `minutes`.
     */
    override val arguments get() = mapOf("minutes" to minutes)
}
