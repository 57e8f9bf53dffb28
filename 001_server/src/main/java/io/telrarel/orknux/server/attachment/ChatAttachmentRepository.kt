package io.telrarel.orknux.server.attachment

import org.springframework.data.jpa.repository.JpaRepository

/** The chat attachments' rows; their bytes are in the [AttachmentStore]. */
interface ChatAttachmentRepository : JpaRepository<ChatAttachment, Long> {
    /** The files sent in, or filed into, a conversation. */
    fun findByChatSessionId(chatSessionId: Long): List<ChatAttachment>
}
