package io.telrarel.orknux.server.box

/** A stretch of a command's output, with the offset to pick up from next time. */
data class BoxOutput(
    val offset: Long,
    val next: Long,
    val text: String,
    /** How the command came out, once it has; null while it still runs. */
    val status: String?,
)
