package io.telrarel.orknux.server.chat

/** Where a chat was opened, so a place can list its own chats apart. */
enum class ChatOrigin {
    /**
     * Set once from the opening input when the chat starts.
     */
    WEB,
    SHELL,
}
