package io.telrarel.orknux.server.chat

/**
 * The chat has no model to answer with.
 */
class ChatModelNotChosenException : RuntimeException(
    "This chat has no model to answer with; choose one first",
)
