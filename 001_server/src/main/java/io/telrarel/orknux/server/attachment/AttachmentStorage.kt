package io.telrarel.orknux.server.attachment

/** Where attachments are stored. */
enum class AttachmentStorage {
    /**
     * FILESYSTEM is the default storage and the only one.
     */
    FILESYSTEM,
}
