/*
 * Accepts picture uploads for a diagram and streams them back by id. An upload checks that the
 * diagram exists and decides the picture type, then writes the bytes to the attachment store. It
 * saves a DiagramImage row that holds the returned store location and records an audit entry.
 * Reading a picture works the other way: it loads the row, looks up its diagram, and hands the
 * stored location to the shared download path.
 */
package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.attachment.AttachmentDownloads
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.core.io.InputStreamResource
import org.springframework.data.repository.findByIdOrNull
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.server.ResponseStatusException
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * The diagram-images endpoints: upload a picture under a diagram, read one by id. The bytes go to the same
 * [AttachmentStore] attachments use.
 */
@RestController
class DiagramImageAPI(
    private val images: DiagramImageRepository,
    private val api: DiagramAPI,
    private val store: AttachmentStore,
    private val settings: InstallationSettings,
    private val downloads: AttachmentDownloads,
    private val audit: WorkspaceAuditRecorder,
) {

    /** Upload a picture to a diagram, unless it is no picture or the installation settings refuse it. */
    @PostMapping("/api/diagrams/{diagramId}/images")
    @Transactional
    fun upload(@PathVariable diagramId: Long, @RequestParam("file") file: MultipartFile): ResponseEntity<Any> {
        val diagram = try {
            api.find(diagramId)
        } catch (missing: DiagramNotFoundException) {
            // Only a missing diagram becomes a 404 here; any other failure from the lookup passes
            // through unchanged.
            throw ResponseStatusException(HttpStatus.NOT_FOUND)
        }
        // A null or blank client filename falls back to "picture".
        val name = file.originalFilename?.trim()?.takeIf { it.isNotEmpty() } ?: "picture"
        // Accept what the provider's type says, then what the name says, and name nothing else a picture.
        val lowercase = name.lowercase()
        // For "Photo.JPEG" the lowercase name ends in ".jpeg", which the special case maps to
        // "image/jpeg".
        val byName = PICTURES.entries
            .firstOrNull { lowercase.endsWith(it.value) || (it.value == ".jpg" && lowercase.endsWith(".jpeg")) }
            ?.key
        // A recognised content type wins over the name, so "image/PNG" on "a.gif" is stored as
        // "image/png". An unknown type such as "application/octet-stream" falls back to the name,
        // and if neither matches the upload is refused.
        val type = file.contentType?.lowercase()?.takeIf { it in PICTURES } ?: byName
            ?: throw DiagramImageNotAPictureException(name)
        // This check runs before any bytes are read or stored.
        settings.requireUploadable(name, file.size)
        // The bytes are read once here and reused for the store and for measuring the picture.
        val bytes = file.bytes
        val location =
            store.putFrom(
                diagram.workspaceId, name,
                ByteArrayInputStream(bytes)
            )
        // takeLast keeps the end of an overlong name so that it fits the 255-character column and
        // keeps its extension.
        val image = images.save(
            DiagramImage(
                diagramId = diagramId,
                workspaceId = diagram.workspaceId,
                filename = name.takeLast(255),
                contentType = type,
                sizeBytes = file.size,
                location = location,
                uploadedBy = SecurityContextHolder.getContext().authentication?.name ?: "system",
            )
        )
        audit.record(diagram.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Picture $name added to diagram ${diagram.name}")
        // ImageIO.read returns null for formats it cannot decode, and runCatching also turns
        // decode errors into null. In both cases width and height are sent as null.
        val dimensions = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
        return ResponseEntity.ok(
            mapOf(
                "id" to image.id.toString(),
                "filename" to image.filename,
                "width" to dimensions?.width,
                "height" to dimensions?.height,
            )
        )
    }

    /** The picture itself, streamed the same way attachment downloads are. */
    @GetMapping("/api/diagram-images/{id}")
    fun show(@PathVariable id: Long): ResponseEntity<InputStreamResource> {
        val image = images.findByIdOrNull(id) ?: throw DiagramImageNotFoundException(id)
        // The result is discarded; the call exists for its check on the diagram.
        api.find(image.diagramId) // reaching the picture is reaching the diagram
        // A row can outlive its stored bytes, and that case is answered like a missing id.
        if (!store.exists(image.location)) throw DiagramImageNotFoundException(id)
        return downloads.serve(image.filename, image.contentType, image.sizeBytes, image.location)
    }

    /**
     * mapOf keeps insertion order, so the first matching extension decides the type.
     */
    private companion object {
        /** The picture types a diagram accepts, each with its file extension. */
        val PICTURES =
            mapOf(
                "image/png" to ".png", "image/jpeg" to ".jpg", "image/gif" to ".gif",
                "image/webp" to ".webp",
            )
    }
}
