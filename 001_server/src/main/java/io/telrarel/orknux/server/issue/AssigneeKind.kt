package io.telrarel.orknux.server.issue

/** What kind of party an assignee is. */
enum class AssigneeKind {
    /**
     * Stored by name, not position, so these names must not be renamed without migrating stored
     * rows.
     */
    USER,
    AGENT,
    MODEL,
}
