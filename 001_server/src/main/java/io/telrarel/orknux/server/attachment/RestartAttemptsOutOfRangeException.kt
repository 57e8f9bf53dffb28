package io.telrarel.orknux.server.attachment

/** A number of restart attempts out of range. */
class RestartAttemptsOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
