package io.telrarel.orknux.server.attachment

/** A pause before a completion out of range. */
class CompletionPauseOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
