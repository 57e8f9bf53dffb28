package io.telrarel.orknux.server.workflow

/** An image size preset with a side out of range. */
class ImageSizePresetSideInvalidException : RuntimeException("A size preset's sides must be positive")
