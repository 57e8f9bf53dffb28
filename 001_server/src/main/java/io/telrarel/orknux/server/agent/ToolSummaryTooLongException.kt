/*
 * Refuses a summary longer than the limit, reporting both length and limit in the message and
 * arguments.
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

class ToolSummaryTooLongException(
    val length: Int,
    val limit: Int,
) : RuntimeException("The summary is $length characters and at most $limit fit"),
    Refusal {
    override val arguments = mapOf("length" to length, "limit" to limit)
}
