package io.telrarel.orknux.server.workflow

/** An image size preset that does not exist. */
class ImageSizePresetNotFoundException : RuntimeException("No such size preset")
