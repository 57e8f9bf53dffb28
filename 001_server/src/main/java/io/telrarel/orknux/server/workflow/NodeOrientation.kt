package io.telrarel.orknux.server.workflow

/** Which way a node card lays out its ports on the canvas. */
enum class NodeOrientation { HORIZONTAL, VERTICAL }
