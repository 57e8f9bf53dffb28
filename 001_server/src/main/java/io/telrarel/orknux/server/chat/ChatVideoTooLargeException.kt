package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A video was larger than the limit an administrator set. The message carries the size that
 * was sent and the limit it was compared against.
 */
class ChatVideoTooLargeException(
    val filename: String,
    val megabytes: Long,
    val limit: Int,
) : RuntimeException(
        "$filename is $megabytes MB, and a video sent to a model may be at most $limit MB. " +
            "Send a shorter one, or raise Video Attachment Limit in Admin Settings.",
    ),
    Refusal {
    /**
     * The size given is rounded up to whole megabytes, so it is always above the limit it is
     * compared with.
     */
    override val arguments
        get() = mapOf(
            "filename" to filename,
            "megabytes" to megabytes,
            "limit" to limit,
        )
}
