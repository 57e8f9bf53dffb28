package io.telrarel.orknux.shell

/** One server-sent event, as the stream framing delivers it. */
data class SseFrame(val event: String, val data: String)
