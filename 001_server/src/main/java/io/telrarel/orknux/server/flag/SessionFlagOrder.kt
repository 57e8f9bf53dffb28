package io.telrarel.orknux.server.flag

/**
 * Columns session flags can be ordered by.
 */
enum class SessionFlagOrder {
    /**
     * These are the columns a flag list can be sorted by.
     */
    FLAGGED_AT, WORKSPACE, SESSION, AGENT, TYPE, SEVERITY, NOTE, STATE, CLEARED_BY,
}
