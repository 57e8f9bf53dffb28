package io.telrarel.orknux.server.attachment

import org.springframework.data.jpa.repository.JpaRepository

/** The chat attachments' rows; their bytes are in the [AttachmentStore]. */
interface ChatAttachmentRepository : JpaRepository<ChatAttachment, Long>
