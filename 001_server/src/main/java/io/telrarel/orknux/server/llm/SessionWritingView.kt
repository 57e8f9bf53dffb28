package io.telrarel.orknux.server.llm

/**
 * One live writer on a conversation.
 *
 * [tool] may be null. The prompt token counts are optional and default to null.
 */
data class SessionWritingView(
    val agent: String,
    val tool: String?,
    val chars: Int,
    val since: String,
    val promptTotal: Long? = null,
    val promptCached: Long? = null,
    val promptProcessed: Long? = null,
)
