package io.telrarel.orknux.server.transfer

/** What a component in a file points at that the file does not carry; [label] is how a message names it. */
enum class ExternalKind(val label: String) {
    /**
     * Unlike ComponentKind, this includes TOOL and has no connection or provider.
     */
    TOOL("tool"),
    MCP_SERVER("MCP server"),
    MODEL("model"),
}
