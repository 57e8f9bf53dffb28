package io.telrarel.orknux.server.transfer

/** What a component a file or template carries is; [label] is how a message names one. */
enum class ComponentKind(val label: String) {
    /**
     * A GraphQL argument names these by constant; [label] only words messages.
     */
    CONNECTION("connection"),
    MCP_SERVER("MCP server"),
    MODEL_PROVIDER("model provider"),
    MODEL("model"),
}
