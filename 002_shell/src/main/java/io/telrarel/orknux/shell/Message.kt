package io.telrarel.orknux.shell

/**
 * A turn as the server has it.
 *
 * @param at the server's own timestamp for the turn, or {@code null} when it offered none.
 */
data class Message(
    val role: String,
    val content: String,
    val thinking: String?,
    val thinkingMillis: Long?,
    val at: String?,
)
