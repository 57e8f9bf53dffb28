package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.chat.ChatOwnership
import io.telrarel.orknux.server.chat.ChatSessionRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.springframework.core.io.InputStreamResource
import org.springframework.data.repository.findByIdOrNull
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

@RestController
class AttachmentAPI(
    private val attachments: ChatAttachmentRepository,
    private val chats: ChatSessionRepository,
    private val workspaces: WorkspaceRepository,
    private val store: AttachmentStore,
    private val settings: InstallationSettings,
    private val access: WorkspaceAccess,
    private val ownership: ChatOwnership,
    private val auditRecorder: WorkspaceAuditRecorder,
    private val downloads: AttachmentDownloads,
    private val audio: AttachmentAudio
) {

    /**
     * Accepts a multipart batch and keeps each non-empty file; every file is checked before any is
     * stored. Returns the new attachments, not yet bound to a chat.
     */
    @PostMapping("/api/workspaces/{workspaceId}/attachments")
    @Transactional
    fun upload(
        @PathVariable workspaceId: Long,
        @RequestParam("files") files: List<MultipartFile>
    ): ResponseEntity<Any> {
        // Visibility is checked before the installation setting, so a caller who cannot see the
        // workspace learns nothing about whether attachments are enabled there.
        access.requireVisible(workspaceId)
        if (!settings.attachmentsEnabled()) throw AttachmentsDisabledException()

        // Empty parts are dropped, and a missing or blank original name becomes "file". An
        // all-empty batch stores nothing, records no audit entry and returns an empty list.
        val picked = files.filterNot { it.isEmpty }
            .map { (it.originalFilename?.trim()?.ifEmpty { null } ?: "file") to it }
        // Every file passes the upload rules before the first one is written, so one rejected file
        // stores none of the batch rather than leaving part of it behind.
        picked.forEach { (name, file) -> settings.requireUploadable(name, file.size) }

        val kept = picked.map { (name, file) ->
            val location = file.inputStream.use { stream -> store.putFrom(workspaceId, name, stream) }
            attachments.save(
                ChatAttachment(
                    workspaceId = workspaceId,
                    filename = name.takeLast(MAX_NAME),
                    contentType = AttachmentTypes.of(name, file.contentType),
                    sizeBytes = file.size,
                    location = location,
                    // The uploader owns an unsent attachment until it is bound to a message.
                    uploadedBy = currentUser()
                )
            )
        }

        if (kept.isNotEmpty()) {
            // A single file is named in the audit line; two or more are counted, e.g. "3 files".
            val what = if (kept.size == 1) kept.first().filename else "${kept.size} files"
            auditRecorder.record(workspaceId, WorkspaceAuditCategory.CHAT, "Attached $what to a chat")
        }
        return ResponseEntity.ok(mapOf("attachments" to kept.map { it.describe() }))
    }

    /**
     * Downloads an attachment the caller may read; bytes missing from the store behind a known row
     * are a not-found.
     */
    @GetMapping("/api/attachments/{id}")
    fun download(@PathVariable id: Long): ResponseEntity<InputStreamResource> {
        val attachment =
            readable(id) ?: throw AttachmentNotFoundException(id)
        // A row whose bytes have gone from the store answers the same not-found as a missing or
        // unreadable row, so callers cannot tell the cases apart.
        if (!store.exists(attachment.location)) throw AttachmentNotFoundException(id)
        return downloads.serve(attachment.filename, attachment.contentType, attachment.sizeBytes, attachment.location)
    }

    /**
     * Plays a MIDI attachment as rendered audio; anything else is refused as not playable.
     */
    @GetMapping("/api/attachments/{id}/audio")
    @Transactional
    fun audio(@PathVariable id: Long): ResponseEntity<InputStreamResource> {
        val attachment =
            readable(id) ?: throw AttachmentNotFoundException(id)
        if (!store.exists(attachment.location)) throw AttachmentNotFoundException(id)
        // The outcome is matched exhaustively over the sealed type, so a new outcome fails to
        // compile here until it is handled.
        return when (val played = audio.of(attachment)) {
            is AttachmentAudio.Played.Refused -> throw AttachmentNotPlayableException(played.reason)
            is AttachmentAudio.Played.Ready ->
                downloads.serve(played.filename, played.contentType, played.bytes, played.location)
        }
    }

    /** The attachment the caller may read, or null when it does not exist or is not theirs to read. */
    private fun readable(id: Long): ChatAttachment? {
        val attachment = attachments.findByIdOrNull(id) ?: return null
        // Outside any conversation, an attachment is only ever its uploader's.
        val chatId = attachment.chatSessionId
        // An unbound attachment is readable only by the user recorded at upload; a caller without
        // authentication compares as "system".
        if (chatId == null) {
            if (attachment.uploadedBy != currentUser()) return null
        } else {
            // A chat id that no longer resolves makes the attachment unreadable rather than
            // falling back to the uploader.
            val chat = chats.findByIdOrNull(chatId) ?: return null
            if (!ownership.owns(chat)) return null
        }
        return attachment
    }

    /** A compact description of a pending attachment. */
    private fun ChatAttachment.describe() = mapOf(
        "id" to requireNotNull(id).toString(),
        "filename" to filename,
        "contentType" to contentType,
        "sizeBytes" to sizeBytes
    )

    /**
     * Without an authentication in the security context, the name "system" is used, both for
     * ownership at upload and for the read check.
     */
    private fun currentUser(): String =
        SecurityContextHolder.getContext().authentication?.name ?: "system"

    private companion object {
        /** The longest filename kept. */
        const val MAX_NAME = 255
    }
}

/** A chat attachment as the chat thread shows it. */
fun ChatAttachment.view() = ChatAttachmentView(requireNotNull(id), filename, contentType, sizeBytes, uploadedBy)
