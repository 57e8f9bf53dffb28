package io.telrarel.orknux.server.attachment

/** A release download timeout out of range. */
class ReleaseDownloadOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
