package io.telrarel.orknux.server.attachment

/** A number of release download attempts out of range. */
class ReleaseDownloadAttemptsOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
