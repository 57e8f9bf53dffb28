package io.telrarel.orknux.server.attachment

/** A number of boot attempts on a new release out of range. */
class ReleaseBootAttemptsOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
