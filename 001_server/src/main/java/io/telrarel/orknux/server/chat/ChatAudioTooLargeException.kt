/*
 * Refuses a sound over the audio limit, naming the file, its size and the limit in megabytes.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.graphql.Refusal

/** A sound too large to send to a model. */
class ChatAudioTooLargeException(
    val filename: String,
    val megabytes: Long,
    val limit: Int,
) : RuntimeException(
    "$filename is $megabytes MB, and a sound sent to a model may be at most $limit MB. " +
        "Send a shorter one, or raise the audio limit under Limits in Admin Settings.",
),
    Refusal {

    /**
     * Unlike the other refusals, the values stay numbers, so the map holds Any.
     */
    override val arguments: Map<String, Any> get() = mapOf("filename" to filename, "megabytes" to megabytes, "limit" to limit)
}
