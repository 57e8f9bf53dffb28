package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode

/**
 * One event of the chat stream, read out of a [SseFrame].
 *
 * An event not known here is not dropped: it arrives as [Other], with its name and its payload.
 */
sealed interface ChatEvent {
    /** The session id. */
    data class Session(val id: String) : ChatEvent

    /** More of the answer. */
    data class Chunk(val text: String) : ChatEvent

    /** The model's working-out, live. */
    data class Thinking(val text: String) : ChatEvent

    /** A finished thought and how long it took. */
    data class Thought(val text: String, val millis: Long) : ChatEvent

    /** Characters the model is writing for a tool call. */
    data class Writing(val tool: String?, val chars: Int) : ChatEvent

    /** How much of the input was read in total, from cache and processed. */
    data class Reading(val total: Long, val cached: Long, val processed: Long) : ChatEvent

    /** The model used a tool; [arguments] is its input. */
    data class Call(val at: Int, val tool: String, val arguments: String) : ChatEvent

    /** What a tool returned. */
    data class Called(val at: Int, val result: String, val failed: Boolean) : ChatEvent

    /** What the turn cost. */
    data class Done(
        val inputTokens: Long?,
        val outputTokens: Long?,
        val cachedInputTokens: Long?,
        val cost: Double?,
        val millis: Long?,
        val generatedPerSecond: Double?,
    ) : ChatEvent

    /**
     * The answer is complete; carries no payload.
     */
    data object Answered : ChatEvent

    /**
     * Compacting starts the compaction; Compacted reports how many items were replaced and kept
     * and the resulting token count.
     */
    data object Compacting : ChatEvent
    data class Compacted(val replaced: Long, val kept: Long, val tokens: Long) : ChatEvent
    /**
     * Titling, then either Titled or TitleFailed with its reason.
     */
    data object Titling : ChatEvent
    data class Titled(val title: String) : ChatEvent
    data class TitleFailed(val reason: String) : ChatEvent

    /**
     * Drew carries markdown; Filed names an attached file, with filename defaulting to "file" when
     * the frame omits it.
     */
    data class Drew(val markdown: String) : ChatEvent
    data class Filed(val filename: String, val contentType: String?, val id: String? = null) : ChatEvent
    /**
     * Said and PersonRead each carry plain text.
     */
    data class Said(val text: String) : ChatEvent
    data class PersonRead(val text: String) : ChatEvent
    /**
     * Play only exists with a url; a play frame lacking one is returned as Other instead.
     */
    data class Play(val url: String, val contentType: String?) : ChatEvent

    /** The turn failed. */
    data class Error(val reason: String) : ChatEvent

    /** A frame nobody here knows, kept whole. */
    data class Other(val name: String, val data: String) : ChatEvent

    /**
     * Holds the one entry point that turns a raw frame into an event.
     */
    companion object {
        /**
         * Reads one stream frame by its event name. A frame whose data is not JSON, or a `play`
         * frame without a url, comes back as [Other] with what it said.
         */
        fun of(frame: SseFrame): ChatEvent {
            // The untouched data string is what Other carries, not the parsed node, so an unknown
            // frame can be passed on exactly as received.
            val data = frame.data
            // A blank data field is read as an empty object, so a data-less frame like answered or
            // compacting still parses and every field falls back to its default. Only data that is
            // not JSON at all returns early as Other, before the event name is looked at.
            val node = runCatching { Json.parse(data.ifBlank { "{}" }) }
                .getOrElse { return Other(frame.event, frame.data) }

            // Missing numbers become 0 and missing text becomes empty, except where a named
            // fallback is given; Done alone keeps nulls so an absent figure stays distinguishable
            // from a zero one.
            return when (frame.event) {
                "session" -> Session(node.str("id").orEmpty())

                "chunk" -> Chunk(node.str("text").orEmpty())

                "thinking" -> Thinking(node.str("text").orEmpty())

                "thought" -> Thought(node.str("text").orEmpty(), node.long("millis") ?: 0)

                "writing" -> Writing(node.str("tool"), (node.long("chars") ?: 0).toInt())

                "reading" -> Reading(
                    node.long("total") ?: 0,
                    node.long("cached") ?: 0,
                    node.long("processed") ?: 0,
                )

                "call" -> Call(
                    (node.long("at") ?: 0).toInt(),
                    node.str("tool") ?: "tool",
                    node.str("arguments").orEmpty(),
                )

                "called" -> Called(
                    (node.long("at") ?: 0).toInt(),
                    node.str("result").orEmpty(),
                    node.bool("failed") ?: false,
                )

                "done" -> Done(
                    node.long("inputTokens"),
                    node.long("outputTokens"),
                    node.long("cachedInputTokens"),
                    node.double("cost"),
                    node.long("millis"),
                    node.double("generatedPerSecond"),
                )

                "answered" -> Answered

                "compacting" -> Compacting

                "compacted" -> Compacted(
                    node.long("replaced") ?: 0,
                    node.long("kept") ?: 0,
                    node.long("tokens") ?: 0,
                )

                "titling" -> Titling

                "titled" -> Titled(node.str("title").orEmpty())

                "titleFailed" -> TitleFailed(node.str("reason").orEmpty())

                "drew" -> Drew(node.str("markdown").orEmpty())

                "filed" -> Filed(
                    node.str("filename") ?: "file",
                    node.str("contentType"),
                    node.str("id"),
                )

                "said" -> Said(node.str("text").orEmpty())

                "personRead" -> PersonRead(node.str("text").orEmpty())

                "play" -> node.str("url")?.let { Play(it, node.str("contentType")) }
                    ?: Other(frame.event, frame.data)

                "error" -> Error(node.str("reason") ?: node.str("message") ?: "The server could not answer.")

                else -> Other(frame.event, frame.data)
            }
        }
    }
}
