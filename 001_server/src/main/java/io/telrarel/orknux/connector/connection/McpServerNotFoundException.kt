package io.telrarel.orknux.connector.connection

/** No MCP server has this id. */
class McpServerNotFoundException(val id: Long) :
    RuntimeException("No MCP server with id $id")
