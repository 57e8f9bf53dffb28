package io.telrarel.orknux.server.chat

/** A chat's title must say something, in few enough characters to list. */
class ChatTitleInvalidException : RuntimeException("Give the chat a title of 1 to 200 characters")
