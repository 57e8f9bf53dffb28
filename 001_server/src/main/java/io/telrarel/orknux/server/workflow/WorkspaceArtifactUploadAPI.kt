package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

/**
 * Keeps an uploaded file in a workspace's **Artifacts** box as a saved artifact,
 * and replaces the contents of one already saved there.
 *
 * A file larger than the installation accepts is refused before its bytes are
 * read.
 */
@RestController
class WorkspaceArtifactUploadAPI(
    private val saved: SavedArtifacts,
    private val settings: InstallationSettings,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder
) {

    private companion object {
        /** How much of a description an upload keeps. */
        const val DESCRIPTION_MOST = 500
    }

    @PostMapping("/api/workspaces/{workspaceId}/artifacts")
    fun upload(
        @PathVariable workspaceId: Long,
        @RequestParam("file") file: MultipartFile,
        @RequestParam(value = "description", required = false) description: String?
    ): ResponseEntity<Any> {
        // Checked before anything else, so a workspace the caller cannot see gets no hint from the
        // empty-file or size answers below.
        access.requireVisible(workspaceId)
        if (file.isEmpty) return refused("The file is empty.")

        val uploader = SecurityContextHolder.getContext().authentication?.name ?: "system"
        // Only the last path segment is kept, split on both '/' and '\\', since clients may send a
        // full path in either form. A name left blank after trimming becomes "file", so
        // "C:\\docs\\ " becomes "file".
        val name = file.originalFilename
            ?.trim()
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.takeIf { it.isNotEmpty() }
            ?: "file"

        // Checked before the bytes are read into the heap.
        settings.requireUploadable(name, file.size)

        // A blank or absent description falls back to the file name, so a saved artifact always
        // has one; "  notes  " is kept as "notes", and longer text is cut to 500 characters.
        val fileDescription = description?.trim()?.take(DESCRIPTION_MOST)?.takeIf { it.isNotEmpty() } ?: name

        return when (val saving = saved.upload(workspaceId, uploader, name, fileDescription, file.bytes)) {
            is SavedArtifacts.Saving.Refused -> refused(saving.reason)
            is SavedArtifacts.Saving.Saved -> {
                val kept = saving.artifact
                // Recorded only once the artifact is saved; a refused upload leaves no audit line.
                auditRecorder.record(
                    workspaceId,
                    WorkspaceAuditCategory.WORKFLOW,
                    "Artifact ${kept.name} uploaded"
                )
                ResponseEntity.ok(answer(workspaceId, kept))
            }
        }
    }

    /**
     * Replaces what a saved artifact holds with an uploaded file. The
     * description is passed on only when one is given here too.
     *
     * Only artifacts saved to Artifacts can be replaced; a key of another
     * artifact kind is refused.
     */
    @PostMapping("/api/workspaces/{workspaceId}/artifacts/{key}")
    fun replace(
        @PathVariable workspaceId: Long,
        @PathVariable key: String,
        @RequestParam("file") file: MultipartFile,
        @RequestParam(value = "description", required = false) description: String?
    ): ResponseEntity<Any> {
        access.requireVisible(workspaceId)

        // A key that gives no saved number is told apart: a key starting with an artifact kind
        // name and a dash, such as "SAVED-7" of another kind, is a real artifact of another kind
        // and gets 400, while anything else gets 404.
        val number = saved.numberOf(key)
            ?: return if (ArtifactKind.entries.any { key.startsWith("${it.name}-") })
                refused("Only a file saved to Artifacts can be replaced, and $key is not one.")
            else missing("This workspace has no saved artifact $key.")

        // Unlike upload, visibility and the key are checked before the file, so a wrong key
        // answers 404 even for an empty file.
        if (file.isEmpty) return refused("The file is empty.")
        val name = file.originalFilename?.trim()?.substringAfterLast('/')?.substringAfterLast('\\')
            ?.takeIf { it.isNotEmpty() } ?: "file"
        settings.requireUploadable(name, file.size)
        // Left null when absent, unlike upload, so the saved description is kept rather than
        // replaced by the file name; an empty string after trimming is still passed on.
        val replacementDescription = description?.trim()?.take(DESCRIPTION_MOST)

        return when (val replacing = saved.replaceUpload(workspaceId, number, name, replacementDescription, file.bytes)) {
            is SavedArtifacts.Replacing.Missing -> missing(replacing.reason)
            is SavedArtifacts.Replacing.Refused -> refused(replacing.reason)
            is SavedArtifacts.Replacing.Replaced -> {
                auditRecorder.record(
                    workspaceId,
                    WorkspaceAuditCategory.WORKFLOW,
                    replacedLine(replacing)
                )
                ResponseEntity.ok(answer(workspaceId, replacing.artifact))
            }
        }
    }

    /** The workspace URL is where the artifact is shown; the plain document is where it is fetched. */
    private fun answer(workspaceId: Long, kept: SavedArtifact): Map<String, Any?> {
        // Keys are "SAVED-" plus the id, the form numberOf reads back in replace.
        val key = "SAVED-${kept.id}"
        return mapOf(
            "id" to key,
            "name" to kept.name,
            "url" to "/workspace/$workspaceId/artifacts/$key",
            "download" to "/api/artifacts/${kept.id}"
        )
    }

    /** The audit line of a replacement, naming the file it was before when that differs. */
    private fun replacedLine(replacing: SavedArtifacts.Replacing.Replaced): String =
        if (replacing.was == replacing.artifact.name) "Artifact ${replacing.artifact.name} replaced"
        else "Artifact ${replacing.was} replaced by ${replacing.artifact.name}"

    private fun refused(reason: String): ResponseEntity<Any> = ResponseEntity.badRequest().body(mapOf("error" to reason))

    private fun missing(reason: String): ResponseEntity<Any> =
        ResponseEntity.status(HttpStatus.NOT_FOUND).body(mapOf("error" to reason))
}
