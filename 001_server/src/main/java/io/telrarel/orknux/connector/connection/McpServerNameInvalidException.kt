package io.telrarel.orknux.connector.connection

/** An MCP server needs a name of 1 to 255 characters. */
class McpServerNameInvalidException(val name: String) :
    RuntimeException("\"$name\" is not a name for an MCP server: give one of 1 to 255 characters.")
