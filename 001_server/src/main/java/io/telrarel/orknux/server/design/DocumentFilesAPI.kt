package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.attachment.AttachmentDownloads
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
import org.springframework.core.io.InputStreamResource
import org.springframework.http.ContentDisposition
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException
import java.nio.charset.StandardCharsets

/**
 * The flat REST endpoints for documents: an image stored as a workspace artifact is streamed as a
 * real image, and a document is downloaded as .pdf, .md, .odt or .ods.
 */
@RestController
class DocumentFilesAPI(
    private val artifacts: WorkspaceArtifactAPI,
    private val store: AttachmentStore,
    private val access: WorkspaceAccess,
    private val downloads: AttachmentDownloads,
    private val exports: DocumentExports,
) {
    /** One stored image artifact of a workspace; anything not visible, not an image or not on disk is not found. */
    @GetMapping("/api/workspaces/{workspaceId}/document-images/{artifactId}")
    fun image(
        @PathVariable workspaceId: Long,
        @PathVariable artifactId: String,
    ): ResponseEntity<InputStreamResource> {
        // A workspace the caller cannot see answers as not found rather than forbidden, so its
        // images cannot be probed for existence.
        if (!access.canSee(workspaceId)) throw DocumentImageNotFoundException(artifactId)

        val artifact = artifacts.storedOf(workspaceId, artifactId)
        // A stored artifact that is not an image, or whose file is gone from the store, gets the
        // same not-found answer as one that never existed.
        if (artifact == null || !artifact.contentType.startsWith("image/") || !store.exists(artifact.location)) {
            throw DocumentImageNotFoundException(artifactId)
        }

        return downloads.serve(artifact.view.filename, artifact.contentType,
            artifact.view.sizeBytes, artifact.location)
    }

    /** One document, as a download in the chosen format - .pdf, .md, .odt or .ods. */
    @GetMapping("/api/documents/{id}/export/{format}")
    fun export(
        @PathVariable id: Long,
        @PathVariable format: String,
    ): ResponseEntity<ByteArray> {
        // The export failures map to different statuses: an unknown format is the caller's
        // mistake (400), a known format that fails to build is unprocessable (422), and a
        // document that is missing or out of sight is not found (404).
        val made = try {
            exports.export(id, format)
        } catch (refused: DocumentFormatUnknownException) {
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, refused.message)
        } catch (failed: DocumentExportFailedException) {
            throw ResponseStatusException(HttpStatus.valueOf(422), failed.message)
        } catch (missing: DocumentNotFoundException) {
            throw ResponseStatusException(HttpStatus.NOT_FOUND)
        }

        // The filename is written with a UTF-8 encoded form so non-ASCII document titles survive;
        // nosniff keeps the browser on the declared content type.
        return ResponseEntity.ok()
            .contentType(MediaType.parseMediaType(made.contentType))
            .header(
                "Content-Disposition",
                ContentDisposition.attachment().filename(made.filename, StandardCharsets.UTF_8).build().toString(),
            )
            .header("X-Content-Type-Options", "nosniff")
            .body(made.bytes)
    }
}
