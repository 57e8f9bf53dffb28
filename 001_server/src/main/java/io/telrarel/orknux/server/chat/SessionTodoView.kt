package io.telrarel.orknux.server.chat

data class SessionTodoView(
    val id: Int,
    val text: String,
    /** An optional note on the item. */
    val note: String?,
    val done: Boolean,
)
