package io.telrarel.orknux.server.box

/** Health of an already-registered box. */
enum class BoxHealthStatus {
    /**
     * Only registered boxes report health, so this describes reachability rather than
     * registration.
     */
    UP,
    DOWN,
}
