package io.telrarel.orknux.server.box

/** One log event: its sequence number, time, type and data. */
data class BoxLogEvent(
    val seq: Long,
    val at: String,
    val type: String,
    val data: String,
)
