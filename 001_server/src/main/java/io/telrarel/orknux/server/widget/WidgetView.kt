package io.telrarel.orknux.server.widget

/**
 * What the chat shows of one widget: what it is, what it reads, and when (by
 * the server's time) the reading was made. Timer-shaped readings and
 * stopwatch-shaped readings fill different fields; the rest stay null.
 */
data class WidgetView(
    val id: Long,
    val kind: String,
    val label: String,
    val createdBy: String,
    val running: Boolean,
    val finished: Boolean,
    val updatedAt: String,
    val durationSeconds: Long? = null,
    val endsAt: String? = null,
    val remainingSeconds: Long? = null,
    val wake: Boolean? = null,
    val sound: Boolean? = null,
    val startedAt: String? = null,
    val accumulatedMillis: Long? = null,
    val elapsedMillis: Long? = null,
    val laps: List<Long>? = null,
)
