package io.telrarel.orknux.server.chat

/**
 * Timestamps are passed as strings.
 */
data class SessionTimerView(
    val id: Long,
    val note: String,
    val createdAt: String,
    val dueAt: String,
    /** Set once the timer has rung. */
    val rangAt: String?,
)
