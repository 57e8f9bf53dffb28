package io.telrarel.orknux.server.box

/** The reserved name of the box the server itself supervises. */
const val LOCAL_BOX_NAME = "local"

/** The reserved id of that seed row. */
const val LOCAL_BOX_ID = "local"

/** The run statuses that still hold sessions on a box. */
val OPEN_STATUSES = setOf("creating", "ready")
