/*
 * Tells which kind of provider a catalogued tool came from.
 */
package io.telrarel.orknux.server.mcp

enum class McpToolSource { BUILT_IN, PLUGIN, MCP_SERVER, WORKSPACE }
