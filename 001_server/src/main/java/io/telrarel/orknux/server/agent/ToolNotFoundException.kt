package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** No tool has this id. */
class ToolNotFoundException(val id: Long) : RuntimeException("No tool with id $id"), Refusal {
    /**
     * Passes the missing id as "id"; it stays a Long.
     */
    override val arguments = mapOf("id" to id)
}
