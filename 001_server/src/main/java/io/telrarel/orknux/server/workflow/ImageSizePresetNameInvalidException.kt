package io.telrarel.orknux.server.workflow

/** An image size preset without a usable name. */
class ImageSizePresetNameInvalidException : RuntimeException("A size preset needs a name")
