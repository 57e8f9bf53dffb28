package io.telrarel.orknux.server.chat

/** A chat without an answer has nothing to answer again. */
class ChatNothingToRegenerateException : RuntimeException("This chat has no answer to give again")
