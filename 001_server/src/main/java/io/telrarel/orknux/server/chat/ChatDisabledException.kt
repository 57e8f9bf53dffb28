package io.telrarel.orknux.server.chat

/** Chat is turned off for this installation. */
class ChatDisabledException : RuntimeException("Chat is turned off for this installation")
