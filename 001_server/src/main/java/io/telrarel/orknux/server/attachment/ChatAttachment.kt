package io.telrarel.orknux.server.attachment

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * A file uploaded for a chat, or filed by the chat's model. Its bytes stay in the [AttachmentStore] at
 * [location]; the row says whose it is: its uploader's alone until [chatSessionId] binds it to a
 * conversation, at the message [messageIndex].
 */
@Entity
@Table(name = "chat_attachment")
class ChatAttachment(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long = 0,
    /** Null until the attachment is sent with a message. */
    @Column(name = "chat_session_id")
    var chatSessionId: Long? = null,
    @Column(name = "message_index")
    var messageIndex: Int? = null,
    @Column(nullable = false, length = 255)
    val filename: String = "",
    @Column(name = "content_type", nullable = false, length = 255)
    val contentType: String = "",
    @Column(name = "size_bytes", nullable = false)
    val sizeBytes: Long = 0,
    /** Where the store keeps the bytes, as [AttachmentStore.put] returned it. */
    @Column(nullable = false, length = 1024)
    val location: String = "",
    @Column(name = "uploaded_by", nullable = false, length = 255)
    val uploadedBy: String = "",
    /** Where a MIDI file's rendered audio is kept, once it has been played. */
    @Column(name = "audio_location", length = 1024)
    var audioLocation: String? = null,
)
