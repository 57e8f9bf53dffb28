package io.telrarel.orknux.server.attachment

/** Thrown when an attachment cannot be played; [reason] says why. */
class AttachmentNotPlayableException(reason: String) : RuntimeException(reason)
