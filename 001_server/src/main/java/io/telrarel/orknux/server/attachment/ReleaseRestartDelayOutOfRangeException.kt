package io.telrarel.orknux.server.attachment

/** A restart delay after a release out of range. */
class ReleaseRestartDelayOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
