package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.core.io.InputStreamResource
import org.springframework.data.repository.findByIdOrNull
import org.springframework.http.ContentDisposition
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RestController

/** A workspace's saved artifacts over REST: the file of SAVED-n, for whoever sees its workspace. */
@RestController
class WorkspaceArtifactAPI(
    private val artifacts: SavedArtifactRepository,
    private val store: AttachmentStore,
    private val access: WorkspaceAccess,
) {
    @GetMapping("/api/artifacts/{id}")
    fun download(@PathVariable id: Long): ResponseEntity<Any> {
        val kept = artifacts.findByIdOrNull(id) ?: return missing(id)
        access.requireVisible(kept.workspaceId)
        if (!store.exists(kept.location)) return missing(id)
        return ResponseEntity.ok()
            .contentType(MediaType.parseMediaType(kept.contentType))
            .contentLength(kept.sizeBytes.toLong())
            .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.inline().filename(kept.name, Charsets.UTF_8).build().toString())
            .body(InputStreamResource(store.open(kept.location)))
    }

    /** A saved artifact of the workspace by its key (SAVED-n), with where its bytes lie; null when it has none such. */
    fun storedOf(workspaceId: Long, key: String): StoredArtifact? {
        val kept = key.trim().removePrefix("${ArtifactKind.SAVED.name}-").takeIf { it != key.trim() }?.toLongOrNull()?.let(artifacts::findByIdOrNull)?.takeIf { it.workspaceId == workspaceId } ?: return null
        val view = ArtifactView(
            id = "SAVED-${kept.id}", kind = ArtifactKind.SAVED, source = "saved", sourcePath = "", prompt = kept.description,
            filename = kept.name, contentType = kept.contentType, sizeBytes = kept.sizeBytes.toLong(), url = "/api/artifacts/${kept.id}",
            drawnAt = kept.savedAt.toString(), at = kept.savedAt, name = kept.name,
        )
        return StoredArtifact(kept.location, kept.contentType, view)
    }

    private fun missing(id: Long): ResponseEntity<Any> =
        ResponseEntity.status(HttpStatus.NOT_FOUND).body(mapOf("error" to "There is no saved artifact SAVED-$id"))
}
