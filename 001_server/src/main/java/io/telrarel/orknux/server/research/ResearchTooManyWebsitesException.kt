/*
 * Signals that a research was given more websites in one list than allowed.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

class ResearchTooManyWebsitesException(
    val most: Int,
) : RuntimeException("A research takes at most $most websites in each list"), Refusal {

    /**
     * The cap applies to each list separately.
     */
    override val arguments = mapOf("most" to most)
}
