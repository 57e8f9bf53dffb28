package io.telrarel.orknux.server.attachment

/** A first wait between release download attempts out of range. */
class ReleaseDownloadBackoffOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
