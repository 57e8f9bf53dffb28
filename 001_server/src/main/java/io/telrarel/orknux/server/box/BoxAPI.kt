package io.telrarel.orknux.server.box

/** Sessions requested from the API. */
const val BOX_SESSIONS_LISTED = 200

/** Bytes of output read in one page. */
const val BOX_OUTPUT_PAGE = 16_384

/** The state of a running session. */
private val RUNNING = "running"
