package io.telrarel.orknux.server.attachment

/** A wait before a reading is shown out of range. */
class ReadingShownAfterOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
