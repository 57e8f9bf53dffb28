package io.telrarel.orknux.server.attachment

import org.springframework.boot.context.properties.ConfigurationProperties

/** Chat/object attachments. */
@ConfigurationProperties(prefix = "orknux.attachments")
data class AttachmentProperties(
    /** On by default. */
    val enabled: Boolean = true,
    val storage: AttachmentStorage = AttachmentStorage.FILESYSTEM,
    /** The directory where files are kept. */
    val location: String = "data/attachments",
    val maxFileSizeMb: Long = 25,
)
