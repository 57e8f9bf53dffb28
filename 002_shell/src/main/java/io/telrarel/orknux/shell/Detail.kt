package io.telrarel.orknux.shell

/** One thing a turn did that the details view shows whole: a thought, or a tool call with its result. */
sealed interface Detail {
    data class Tool(val name: String, val arguments: String, val result: String, val failed: Boolean, val millis: Long?) : Detail

    data class Thought(val block: ThinkingBlock) : Detail
}
