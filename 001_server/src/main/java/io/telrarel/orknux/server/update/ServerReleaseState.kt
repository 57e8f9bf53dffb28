package io.telrarel.orknux.server.update

/** Where a stored release stands between the shelf and the process. */
enum class ServerReleaseState {
    /**
     * Only the state names are shown here; the moves between them are made elsewhere.
     */
    STORED,

    ACTIVATING,

    ACTIVE,

    FAILED,
}
