package io.telrarel.orknux.server.box

/**
 * One thing that happened in a session.
 */
data class BoxEventView(
    val seq: Int,
    val at: String,
    val type: String,
    val data: String,
)
