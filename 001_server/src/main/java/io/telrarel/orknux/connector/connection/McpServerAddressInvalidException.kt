package io.telrarel.orknux.connector.connection

/** An MCP server is reached at an http or https address with a host. */
class McpServerAddressInvalidException(val address: String) :
    RuntimeException("\"$address\" is not an address an MCP server answers at: give an http or https address, such as http://localhost:3000/mcp.")
