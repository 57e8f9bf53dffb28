package io.telrarel.orknux.server.mcp

/** The columns a page of requests can be ordered by. */
enum class McpCallOrder { AT, CALLED, PERSON, ADDRESS, WORKSPACE, RESULT, DURATION }
