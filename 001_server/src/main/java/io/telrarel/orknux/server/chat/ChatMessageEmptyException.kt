package io.telrarel.orknux.server.chat

/** A message with nothing in it has nothing to send. */
class ChatMessageEmptyException : RuntimeException("There is nothing to send")
