package io.telrarel.orknux.server.transfer

/** Which kind of integration it was that the file could not make complete. */
enum class IntegrationKind {
    /**
     * Tells whether a waiting entry is a connection or an MCP Server.
     */
    CONNECTION,
    MCP_SERVER,
}
