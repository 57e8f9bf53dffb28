package io.telrarel.orknux.server.box

/** Whether the server supervises the box or only calls one that is already serving. */
enum class BoxKind {
    /**
     * The server supervises this box itself; a REMOTE box is only called.
     */
    LOCAL,
    REMOTE,
}
