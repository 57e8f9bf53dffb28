package io.telrarel.orknux.server.integration

import io.telrarel.orknux.server.graphql.Refusal

/** The id does not name an MCP server the caller may see. */
class McpServerNotFoundException(val id: Long) :
    RuntimeException("No MCP server with id $id"), Refusal {
    /**
     * The missing id is the refusal's only argument.
     */
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}
