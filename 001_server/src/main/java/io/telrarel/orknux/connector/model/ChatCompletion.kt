package io.telrarel.orknux.connector.model

/**
 * What one model call came to: an answer, tool calls, or a failure with its reason. Token counts
 * are what the provider reported (zero where it reported none); [Answered.millis] and
 * [CalledTools.millis] are the call's wall time.
 */
sealed class ChatCompletion {

    /**
     * reasoning, when the provider hands it back, is kept apart from content.
     */
    data class Answered(
        val content: String,
        val inputTokens: Long = 0,
        val outputTokens: Long = 0,
        val cachedInputTokens: Long = 0,
        val cacheWriteTokens: Long = 0,
        val millis: Long = 0,
        val timings: ModelTimings? = null,
        /** What the model reasoned before it answered, where the provider hands it back. */
        val reasoning: String? = null,
    ) : ChatCompletion()

    /** The model called tools; [turn] is its assistant turn holding [calls], to go back with their results. */
    data class CalledTools(
        val turn: ChatTurn,
        val calls: List<ToolCall>,
        val inputTokens: Long = 0,
        val outputTokens: Long = 0,
        val cachedInputTokens: Long = 0,
        val cacheWriteTokens: Long = 0,
        val millis: Long = 0,
        val timings: ModelTimings? = null,
    ) : ChatCompletion()

    /**
     * Only the reason is kept; a failure reports no tokens or time.
     */
    data class Failed(val reason: String) : ChatCompletion()
}
