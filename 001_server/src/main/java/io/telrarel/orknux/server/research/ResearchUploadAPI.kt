/*
 * Takes multipart uploads into a workspace and saves each part as a research document. The upload
 * method first checks that the workspace is visible and reduces each non-empty part's file name to
 * a bare name. It then checks every part against the installation limits, and only after that
 * saves the parts one at a time through SavedArtifacts. It answers 400 at the first part whose
 * type cannot be read or whose save is refused. When something was saved, it records one audit
 * entry and returns views of the saved documents.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.attachment.AttachmentTypes
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workflow.SavedArtifact
import io.telrarel.orknux.server.workflow.SavedArtifacts
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.format.DateTimeFormatter
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

/**
 * Lets a person add their own documents to the research's reading by POSTing
 * them as multipart parts.
 */
@RestController
class ResearchUploadAPI(
    private val saved: SavedArtifacts,
    private val settings: InstallationSettings,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
) {

    /**
     * Saves the uploaded parts as research documents; the request is refused
     * at the first part a research cannot read or that cannot be saved.
     */
    @PostMapping("/api/workspaces/{workspaceId}/research-documents")
    fun upload(
        @PathVariable workspaceId: Long,
        @RequestParam("files") files: List<MultipartFile>,
    ): ResponseEntity<Any> {
        access.requireVisible(workspaceId)
        // A request with no authentication is saved under the actor "system".
        val actor = SecurityContextHolder.getContext().authentication?.name ?: "system"
        // Empty parts are dropped. If every part is empty, the result is a 200 with an empty list
        // and no audit entry. A path such as "C:\docs\a.pdf" becomes "a.pdf", and a name that ends
        // in a slash, such as "dir/", falls back to "document".
        val picked = files.filterNot { it.isEmpty }.map { file ->
            val name = file.originalFilename
                ?.trim()?.substringAfterLast('/')?.substringAfterLast('\\')
                ?.takeIf { it.isNotEmpty() }
                ?: "document"
            name to file
        }
        // Every part must fit the installation's limits before any is saved.
        picked.forEach { (name, file) -> settings.requireUploadable(name, file.size) }
        val kept = mutableListOf<SavedArtifact>()
        for ((name, file) in picked) {
            // Readability is judged from the bare name together with the part's declared content
            // type.
            if (!ResearchDocuments.readable(AttachmentTypes.of(name, file.contentType))) {
                return refused("$name is not a document a research can read: upload text, Markdown, HTML, JSON or PDF.")
            }
            // Parts saved before a refusal do not appear in the refusal response.
            when (val outcome = saved.upload(workspaceId, actor, name, "Uploaded for research", file.bytes)) {
                is SavedArtifacts.Saving.Refused -> return refused(outcome.reason)
                is SavedArtifacts.Saving.Saved -> kept += outcome.artifact
            }
        }
        if (kept.isNotEmpty()) {
            // One saved part gives "Uploaded a.pdf for research". Three saved parts give "Uploaded
            // 3 documents for research".
            val what = kept.singleOrNull()?.name ?: "${kept.size} documents"
            auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Uploaded $what for research")
        }
        return ResponseEntity.ok(mapOf(
            "documents" to kept.map {
                // A saved artifact that has no id makes requireNotNull throw.
                ResearchDocumentView(
                    requireNotNull(it.id),
                    it.name,
                    it.description,
                    it.contentType,
                    it.sizeBytes.toLong(),
                    it.savedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                )
            }
        ))
    }

    /**
     * Every refusal is a 400 with a body of the form {"error": reason}.
     */
    private fun refused(reason: String): ResponseEntity<Any> =
        ResponseEntity.badRequest().body(mapOf("error" to reason))
}
