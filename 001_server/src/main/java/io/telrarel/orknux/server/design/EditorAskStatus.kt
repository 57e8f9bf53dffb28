package io.telrarel.orknux.server.design

enum class EditorAskStatus {
    /** Not answered yet. */
    WAITING,
    /**
     * ANSWERED puts its map in result; FAILED puts its message in error.
     */
    ANSWERED,
    FAILED,
}
