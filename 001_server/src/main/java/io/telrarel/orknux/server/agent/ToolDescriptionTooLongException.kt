package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** Carries both the length and the limit so the refusal can show both. */
class ToolDescriptionTooLongException(val length: Int, val limit: Int) :
    RuntimeException("The description is $length characters and at most $limit fit"), Refusal {
    /**
     * A description of 2500 characters gives length 2500 and limit 2000.
     */
    override val arguments = mapOf("length" to length, "limit" to limit)
}
