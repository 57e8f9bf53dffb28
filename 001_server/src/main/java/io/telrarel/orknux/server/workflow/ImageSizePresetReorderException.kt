package io.telrarel.orknux.server.workflow

/** A new order of the image size presets that does not name each once. */
class ImageSizePresetReorderException : RuntimeException("The new order must name each size preset once")
