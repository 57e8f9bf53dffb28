package io.telrarel.orknux.server.attachment

/** A number of turns after which a chat is retitled that is out of range. */
class ChatRetitleOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
