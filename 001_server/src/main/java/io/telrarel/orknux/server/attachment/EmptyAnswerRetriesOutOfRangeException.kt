package io.telrarel.orknux.server.attachment

/** A number of retries after an empty answer out of range. */
class EmptyAnswerRetriesOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
