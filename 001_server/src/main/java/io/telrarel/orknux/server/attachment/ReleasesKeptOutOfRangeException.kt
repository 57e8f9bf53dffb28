package io.telrarel.orknux.server.attachment

/** A number of stored server releases kept out of range. */
class ReleasesKeptOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
