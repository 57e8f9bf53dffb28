package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.attachment.ChatAttachmentView

/**
 * What the client renders for one turn: who said it, what was said, who else held the floor
 * ([takes]), the thinking behind it, when it was said, what came with it and what it links to.
 */
data class ChatMessageView(
    val role: String,
    val content: String,
    val actor: String? = null,
    val takes: List<String> = emptyList(),
    val thinking: String? = null,
    val thinkingMillis: Long? = null,
    val at: String? = null,
    /** What came into the conversation with this turn. */
    val attachments: List<ChatAttachmentView> = emptyList(),
    /** What this turn reaches back to. */
    val link: ItemLink? = null,
)
