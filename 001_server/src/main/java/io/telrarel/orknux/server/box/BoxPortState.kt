package io.telrarel.orknux.server.box

/** State of a posted box port. */
enum class BoxPortState {
    /** Posted, the user has not answered yet. */
    PENDING,

    /** Allowed; [BoxPortMapping.url] is the way in. */
    ENABLED,

    /**
     * No comment in the shown code says what leads a port here.
     */
    DISABLED,

    /** The user said no. */
    REFUSED,
}
