package io.telrarel.orknux.server.attachment

/** A largest release size out of range. */
class ReleaseMaxOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
