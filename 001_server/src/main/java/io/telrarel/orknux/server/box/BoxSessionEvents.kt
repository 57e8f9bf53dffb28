package io.telrarel.orknux.server.box

/**
 * How many recorded events one read takes, rather than all of them at once.
 */
const val BOX_LOG_PAGE = 1000
