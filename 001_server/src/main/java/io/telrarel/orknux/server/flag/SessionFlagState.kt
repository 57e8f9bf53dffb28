package io.telrarel.orknux.server.flag

/**
 * The state is derived from clearedAt and is not stored, so OPEN means clearedAt is null.
 */
enum class SessionFlagState {
    /** Not cleared yet. */
    OPEN,

    /** Cleared. */
    CLEARED,
}
