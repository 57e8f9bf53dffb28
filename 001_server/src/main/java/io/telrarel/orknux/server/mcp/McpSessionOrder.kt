package io.telrarel.orknux.server.mcp

/** How a page of [McpClientSession]s is ordered. Absent, the most recently seen come first. */
enum class McpSessionOrder {
    /** Connected ones first, then those not seen lately, then those ended. */
    STATUS,
    CLIENT,
    PERSON,
    ADDRESS,
    WORKSPACE,
    /**
     * The default order, descending unless asked otherwise.
     */
    LAST_SEEN,
    /**
     * Descends by default, busiest first.
     */
    CALLS,
}
