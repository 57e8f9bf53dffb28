package io.telrarel.orknux.server.attachment

/** A longest wait between release download attempts out of range. */
class ReleaseDownloadBackoffMaxOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
