package io.telrarel.orknux.server.attachment

/** An active-window length out of range. */
class ActiveWindowOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
