package io.telrarel.orknux.connector.model

/**
 * One message of a conversation as it goes to a model. A turn of the assistant that called tools
 * carries them in [asked]; the answer to one of them is a turn carrying that call's id in
 * [toolCallId], whatever its role, and goes to the provider as the tool's result.
 */
data class ChatTurn(
    /** `system`, `user` or `assistant`. */
    val role: String,
    val content: String,
    /** Pictures sent with the words, as data URLs. */
    val images: List<String> = emptyList(),
    /** The tools this (assistant) turn called. */
    val asked: List<ToolCall> = emptyList(),
    /** The id of the call this turn answers; null on any turn that is not a tool's result. */
    val toolCallId: String? = null,
    /** What the model reasoned before it said [content], where the provider hands it back. */
    val reasoning: String? = null,
    /** The provider's own reasoning items, handed back to it unchanged on the next call. */
    val reasoningItems: List<String> = emptyList(),
)
