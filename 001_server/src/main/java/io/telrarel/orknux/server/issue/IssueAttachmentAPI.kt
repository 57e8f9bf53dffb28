package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.attachment.AttachmentDownloads
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.AttachmentTypes
import io.telrarel.orknux.server.attachment.AttachmentsDisabledException
import io.telrarel.orknux.server.attachment.InstallationSettings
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

/**
 * Files on issues: `POST /api/issues/{id}/attachments` (multipart `file`, and `commentId` for a
 * comment's file) keeps one, `GET /api/issue-attachments/{id}` (the address descriptions and
 * comments link to) downloads it for whoever sees the issue's workspace.
 */
@RestController
class IssueAttachmentAPI(
    private val attachments: IssueAttachmentRepository,
    private val comments: IssueCommentRepository,
    private val store: AttachmentStore,
    private val settings: InstallationSettings,
    private val downloads: AttachmentDownloads,
    private val api: IssueAPI,
) {

    @PostMapping("/api/issues/{issueId}/attachments")
    @Transactional
    fun upload(
        @PathVariable issueId: Long,
        @RequestParam("file") file: MultipartFile,
        @RequestParam("commentId", required = false) commentId: Long?,
    ): IssueAttachmentView {
        // Visibility comes first, so a caller who cannot see the issue learns nothing about the
        // attachment settings.
        val issue = api.visible(issueId)
        if (!settings.attachmentsEnabled()) throw AttachmentsDisabledException()
        // A comment id must belong to this issue; otherwise it is reported as not found.
        if (commentId != null && comments.issueOf(commentId) != issueId) throw IssueCommentNotFoundException(commentId)
        // A missing or blank original filename is stored as "file".
        val name = file.originalFilename?.trim()?.ifEmpty { null } ?: "file"
        // Name and size are checked before any byte reaches the store.
        settings.requireUploadable(name, file.size)
        // The upload stream is closed once the store has read it.
        val location = file.inputStream.use { store.putFrom(issue.workspaceId, name, it) }
        val kept = attachments.save(
            IssueAttachment(
                workspaceId = issue.workspaceId,
                issueId = issueId,
                commentId = commentId,
                filename = name.takeLast(MAX_NAME),
                contentType = AttachmentTypes.of(name, file.contentType),
                size = file.size,
                location = location,
                uploadedBy = SecurityContextHolder.getContext().authentication?.name ?: "system",
            ),
        )
        api.event(issue, IssueEventKind.ATTACHED, null, kept.filename)
        // Saves the issue, stamping who last changed it and when.
        api.touched(issue)
        return api.attachmentView(kept)
    }

    @GetMapping("/api/issue-attachments/{id}")
    fun download(@PathVariable id: Long): ResponseEntity<InputStreamResource> {
        val attachment = attachments.findByIdOrNull(id) ?: throw IssueAttachmentNotFoundException(id)
        api.visible(attachment.issueId)
        // A row whose bytes are gone from the store also answers not found.
        if (!store.exists(attachment.location)) throw IssueAttachmentNotFoundException(id)
        return downloads.serve(attachment.filename, attachment.contentType, attachment.size, attachment.location)
    }

    private companion object {
        const val MAX_NAME = 255
    }
}
