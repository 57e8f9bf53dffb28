package io.telrarel.orknux.connector.connection

/** What kind of service a connection reaches: Slack, any HTTP service, or a type a plugin declares (then [WorkspaceConnection.pluginType] names it). */
enum class ConnectionType {
    /**
     * Stored by name, so renaming a value breaks connections already saved.
     */
    SLACK,
    HTTP,
    PLUGIN,
}
