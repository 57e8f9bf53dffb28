package io.telrarel.orknux.server.attachment

/** One turn of an editor's conversation with the assistant, as the editor sends it: who said it, what, and the files it carries. */
data class EditorChatTurn(
    val role: String,
    val content: String,
    val attachmentIds: List<Long> = emptyList(),
)
