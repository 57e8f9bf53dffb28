package io.telrarel.orknux.connector.connection

/** The workspace already has an MCP server of this name. */
class McpServerNameTakenException(val name: String) :
    RuntimeException("This workspace already has an MCP server called \"$name\".")
