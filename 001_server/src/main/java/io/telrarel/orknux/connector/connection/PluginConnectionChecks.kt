package io.telrarel.orknux.connector.connection

/**
 * Checks of connections whose type a plugin declares; the plugins live in the server, so the
 * connector asks through this.
 */
interface PluginConnectionChecks {
    /** The plugin's verdict on [connection], or null when no plugin check applies to it. */
    fun check(connection: WorkspaceConnection): CheckResult?
}
