package io.telrarel.orknux.server.attachment

/** A picture harmonising size out of range. */
class ImageHarmonizeSizeOutOfRangeException(value: Any?) : RuntimeException("$value is out of the range this setting takes")
