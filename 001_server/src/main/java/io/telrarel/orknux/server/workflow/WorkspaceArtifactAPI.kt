package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.design.DesignCatalogKind
import io.telrarel.orknux.server.design.DesignCatalogs
import io.telrarel.orknux.server.design.DesignImage
import io.telrarel.orknux.server.design.DesignImageRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.context.annotation.Lazy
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

/**
 * A workspace's artifacts, known by their kind and number (SAVED-n, DESIGN-n): the file of SAVED-n
 * over REST for whoever sees its workspace, and for Design and the documents each artifact found,
 * described, filed into an image catalog, given new bytes, and a Design picture hosted as a
 * saved artifact.
 */
@RestController
class WorkspaceArtifactAPI(
    private val artifacts: SavedArtifactRepository,
    private val store: AttachmentStore,
    private val access: WorkspaceAccess,
    private val images: DesignImageRepository,
    @Lazy private val catalogs: DesignCatalogs,
) {
    /**
     * An unknown id and a file missing from the store both answer 404 with the same body. A row in
     * a workspace the caller cannot see is refused before the store is checked.
     */
    @GetMapping("/api/artifacts/{id}")
    fun download(@PathVariable id: Long): ResponseEntity<Any> {
        val kept = artifacts.findByIdOrNull(id) ?: return missing(id)
        access.requireVisible(kept.workspaceId)
        if (!store.exists(kept.location)) return missing(id)
        // Content-Length comes from the recorded size. The filename is sent UTF-8 encoded with an
        // inline disposition.
        return ResponseEntity.ok()
            .contentType(MediaType.parseMediaType(kept.contentType))
            .contentLength(kept.sizeBytes.toLong())
            .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.inline().filename(kept.name, Charsets.UTF_8).build().toString())
            .body(InputStreamResource(store.open(kept.location)))
    }

    /** The artifact [id] of the workspace, or null when the workspace has none by that id. */
    fun storedOf(workspaceId: Long, key: String): StoredArtifact? =
        when (kindOf(key.trim())) {
            // The key is trimmed. An unknown prefix, a bad number or another workspace's artifact
            // gives null; for example, " SAVED-12 " finds saved artifact 12.
            ArtifactKind.SAVED -> saved(workspaceId, key.trim())?.let { StoredArtifact(it.location, it.contentType, describe(it)) }
            ArtifactKind.DESIGN -> image(workspaceId, key.trim())?.let { StoredArtifact(it.location, it.contentType, describe(it)) }
            else -> null
        }

    /** A Design picture as the workspace's artifacts show it. */
    fun describe(image: DesignImage): ArtifactView {
        // An unfiled picture shows its workspace's default image catalog.
        val id = requireNotNull(image.id)
        val catalog = image.catalogId ?: catalogs.defaultOf(image.workspaceId, DesignCatalogKind.IMAGE).id
        return ArtifactView(
            id = "${ArtifactKind.DESIGN.name}-$id",
            kind = ArtifactKind.DESIGN,
            source = "Design",
            sourcePath = "/design/images",
            prompt = image.prompt,
            filename = image.filename,
            contentType = image.contentType,
            sizeBytes = image.sizeBytes,
            url = "/api/design-images/$id",
            drawnAt = image.drawnAt.toString(),
            at = image.drawnAt,
            drawnWith = ArtifactDrawing(image.modelName, image.modelId?.toString(), image.size, image.quality, image.style, image.drawnBy),
            name = image.name,
            versionOf = image.versionOf,
            catalogId = catalog?.toString(),
            catalogName = catalog?.let { catalogs.names(image.workspaceId, DesignCatalogKind.IMAGE)[it] },
            hostedAs = artifacts.findByHostedImageId(id)?.let { "${ArtifactKind.SAVED.name}-${it.id}" },
        )
    }

    /** A saved artifact as the workspace's artifacts show it. */
    fun describe(saved: SavedArtifact): ArtifactView =
        ArtifactView(
            id = "${ArtifactKind.SAVED.name}-${saved.id}",
            kind = ArtifactKind.SAVED,
            source = "Artifacts",
            sourcePath = "/artifacts",
            prompt = saved.description,
            filename = saved.name,
            contentType = saved.contentType,
            sizeBytes = saved.sizeBytes.toLong(),
            url = "/api/artifacts/${saved.id}",
            drawnAt = saved.savedAt.toString(),
            at = saved.savedAt,
            name = saved.name,
            hostOf = saved.hostedImageId?.let { "${ArtifactKind.DESIGN.name}-$it" },
        )

    /** The image catalog a Design picture is filed in (its workspace's default where none is set); null for other artifacts. */
    fun catalogOf(workspaceId: Long, id: String): Long? =
        image(workspaceId, id)?.let { it.catalogId ?: catalogs.defaultOf(workspaceId, DesignCatalogKind.IMAGE).id }

    /** Files a Design picture (not an unsaved version) into the image catalog [catalogId]; false for anything else. */
    fun fileIn(workspaceId: Long, id: String, catalogId: Long): Boolean {
        // A picture with versionOf set is a version and is never filed.
        val image = image(workspaceId, id)?.takeIf { it.versionOf == null } ?: return false
        image.catalogId = catalogId
        images.save(image)
        return true
    }

    /** Puts the file at [location] under the Design picture [id], dropping the one it had; false where there is no such picture. */
    fun replaceBytes(workspaceId: Long, id: String, location: String, contentType: String, sizeBytes: Long): Boolean {
        val image = image(workspaceId, id) ?: return false
        // The old file is removed only after the new location is saved, and only when the location
        // differs, so passing the same location keeps the file. A failed removal is ignored and
        // still returns true.
        val stale = image.location
        image.location = location
        image.contentType = contentType
        image.sizeBytes = sizeBytes
        images.save(image)
        if (stale != location) runCatching { store.remove(stale) }
        return true
    }

    /**
     * Hosts the Design picture [id] as a saved artifact holding a copy of its file: the artifact and
     * whether it was made now (false where it was hosted already); null where there is no such picture.
     */
    fun host(workspaceId: Long, id: String): Pair<SavedArtifact, Boolean>? {
        // A picture whose file is gone from the store is treated as absent.
        val image = image(workspaceId, id)?.takeIf { store.exists(it.location) } ?: return null
        val imageId = requireNotNull(image.id)
        // An existing host is returned with false, and no second copy is made.
        artifacts.findByHostedImageId(imageId)?.let { return it to false }
        // The host gets its own copy of the bytes, so a later replaceBytes on the picture leaves
        // the hosted file untouched. Its size is taken from the copy.
        val bytes = store.open(image.location).use { it.readAllBytes() }
        val made = artifacts.save(
            SavedArtifact(
                workspaceId = workspaceId,
                name = image.filename.take(120),
                description = (image.name ?: image.prompt).take(500),
                contentType = image.contentType,
                sizeBytes = bytes.size,
                location = store.put(workspaceId, image.filename, bytes),
                savedBy = "Design",
                hostedImageId = imageId,
            ),
        )
        return made to true
    }

    /** Stops hosting the Design picture [id]: the hosted artifact is removed and returned; null where none hosted it. */
    fun unhost(workspaceId: Long, id: String): SavedArtifact? {
        val imageId = image(workspaceId, id)?.id ?: return null
        val host = artifacts.findByHostedImageId(imageId) ?: return null
        // The row is deleted first, and a failed file removal is ignored, so the artifact is gone
        // either way.
        artifacts.delete(host)
        runCatching { store.remove(host.location) }
        return host
    }

    /** Renames the artifact hosting the Design picture [imageId], where one does. */
    fun hostRenamed(imageId: Long, filename: String) {
        val host = artifacts.findByHostedImageId(imageId) ?: return
        // The name is cut to 120 characters, as in host.
        host.name = filename.take(120)
        artifacts.save(host)
    }

    /**
     * The kind is the enum name before a dash, so "DESIGN-7" is DESIGN and "DESIGN7" has no kind.
     */
    private fun kindOf(id: String): ArtifactKind? =
        ArtifactKind.entries.firstOrNull { id.startsWith("${it.name}-") }

    /**
     * Everything after the first dash must be a number: "SAVED-7" gives 7, while "SAVED-x" and
     * "SAVED-7-1" give null.
     */
    private fun numberOf(id: String): Long? = id.substringAfter('-').toLongOrNull()

    /**
     * Null for a wrong kind, a bad number, an unknown id or another workspace's artifact, so no
     * caller reaches across workspaces.
     */
    private fun saved(workspaceId: Long, id: String): SavedArtifact? =
        id.takeIf { kindOf(it) == ArtifactKind.SAVED }?.let(::numberOf)?.let { artifacts.findByIdOrNull(it) }?.takeIf { it.workspaceId == workspaceId }

    private fun image(workspaceId: Long, id: String): DesignImage? =
        id.takeIf { kindOf(it) == ArtifactKind.DESIGN }?.let(::numberOf)?.let { images.findByIdOrNull(it) }?.takeIf { it.workspaceId == workspaceId }

    private fun missing(id: Long): ResponseEntity<Any> =
        ResponseEntity.status(HttpStatus.NOT_FOUND).body(mapOf("error" to "There is no saved artifact SAVED-$id"))
}
