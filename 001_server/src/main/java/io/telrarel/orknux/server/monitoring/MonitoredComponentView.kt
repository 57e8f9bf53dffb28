package io.telrarel.orknux.server.monitoring

/** One component the server depends on, whether it answered just now, and what was seen. */
data class MonitoredComponentView(
    val name: String,
    val answering: Boolean,
    val detail: String,
)
