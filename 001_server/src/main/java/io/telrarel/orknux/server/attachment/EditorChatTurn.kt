package io.telrarel.orknux.server.attachment

/** One turn of an editor's chat as [EditorChatFiles] reads it: who spoke, the words, and the files sent with them. */
data class EditorChatTurn(
    val role: String,
    val content: String,
    val attachmentIds: List<Long> = emptyList(),
)
