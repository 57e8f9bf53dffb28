package io.telrarel.orknux.server.attachment

/** A chat-title wait in seconds out of range. */
class ChatTitleSecondsOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
