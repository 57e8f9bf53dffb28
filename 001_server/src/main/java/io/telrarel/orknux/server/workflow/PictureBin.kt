/*
 * Turns a generated picture row of one of three kinds (orphan design image, workflow step picture,
 * task picture) into a JSON snapshot and hands it to the recycle bin, and rebuilds a row from such
 * a snapshot. The snapshot holds the row's fields, its display name, a `source` kind, the file
 * bytes in Base64 and each layer's PNG in Base64. When binning, the file must be read before
 * anything is written, so an unreadable file leaves no entry. When restoring, the bytes are stored
 * first, then one row is saved, and the layers come last because they are keyed by the new row's
 * id.
 */
package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.design.DesignCatalogKind
import io.telrarel.orknux.server.design.DesignCatalogs
import io.telrarel.orknux.server.design.DesignImage
import io.telrarel.orknux.server.design.DesignImageLayers
import io.telrarel.orknux.server.design.DesignImageRepository
import io.telrarel.orknux.server.design.LayerPixels
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.security.ActingIn
import io.telrarel.orknux.server.task.TaskPicture
import io.telrarel.orknux.server.task.TaskPictureRepository
import io.telrarel.orknux.server.task.TaskRepository

import jakarta.persistence.EntityManager

import java.time.OffsetDateTime
import java.util.Base64

import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Lazy
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Writes generated pictures to the recycle bin — their bytes, their layers, and where they belong —
 * and brings them back.
 *
 * Each kind of picture (orphan, workflow step, task) writes its own columns and [recreate]
 * restores it as that kind.
 */
@Service
class PictureBin(
    private val designImages: DesignImageRepository,
    private val pictures: ExecutionPictureRepository,
    private val taskPictures: TaskPictureRepository,
    private val tasks: TaskRepository,
    private val store: AttachmentStore,
    private val layers: DesignImageLayers,
    @Lazy private val catalogs: DesignCatalogs,
    private val recycleBin: RecycleBin,
    private val mapper: ObjectMapper,
    private val entities: EntityManager,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /** Bins an orphan picture — one created directly, not as part of a flow or a task. */
    fun bin(image: DesignImage) =
        write(
            kind = ArtifactKind.DESIGN,
            rowId = image.id,
            workspaceId = image.workspaceId,
            catalogId = image.catalogId,
            name = image.name ?: image.filename,
            location = image.location,
            fields = mapOf(
                "modelId" to image.modelId,
                "modelName" to image.modelName,
                "prompt" to image.prompt,
                "size" to image.size,
                "quality" to image.quality,
                "style" to image.style,
                "filename" to image.filename,
                "contentType" to image.contentType,
                "drawnBy" to image.drawnBy,
                "drawnAt" to image.drawnAt.toString(),
                "pictureName" to image.name,
            ),
        )

    /** Bins a picture drawn by a workflow step. */
    fun bin(picture: ExecutionPicture) =
        write(
            kind = ArtifactKind.IMAGE,
            rowId = picture.id,
            workspaceId = picture.workspaceId,
            catalogId = picture.catalogId,
            name = picture.filename,
            location = picture.location,
            fields = mapOf(
                "executionId" to picture.executionId,
                "nodeKey" to picture.nodeKey,
                "prompt" to picture.prompt,
                "filename" to picture.filename,
                "contentType" to picture.contentType,
                "drawnAt" to picture.drawnAt.toString(),
            ),
        )

    /** Bins a picture made for a task. */
    fun bin(picture: TaskPicture) =
        write(
            kind = ArtifactKind.TASK,
            rowId = picture.id,
            workspaceId = picture.workspaceId,
            catalogId = picture.catalogId,
            name = picture.filename,
            location = picture.location,
            fields = mapOf(
                "taskId" to picture.taskId,
                "prompt" to picture.prompt,
                "filename" to picture.filename,
                "contentType" to picture.contentType,
                "drawnAt" to picture.drawnAt.toString(),
            ),
        )

    /**
     * Shared by the three `bin` overloads. `fields` carries the kind-specific columns, and `name`
     * and `source` are added on top of them. An orphan's own `name` therefore travels as
     * `pictureName`, apart from the display name, which falls back to its filename.
     */
    private fun write(
        kind: ArtifactKind,
        rowId: Long?,
        workspaceId: Long,
        catalogId: Long?,
        name: String,
        location: String,
        fields: Map<String, Any?>,
    ) {
        // A row with no id has never been saved, so nothing is binned and nothing is logged.
        val id = rowId ?: return

        // The whole file is read into memory. Any exception from opening or reading it ends up in
        // `onFailure`, and the method then returns without calling the recycle bin.
        val bytes = runCatching { store.open(location).use { it.readBytes() } }
            .onFailure {
                // Without the file there is nothing to bin: log it and write no entry.
                log.warn(
                    "Picture {}-{} is deleted without a recycle bin entry: its file at {} cannot be read",
                    kind, id, location, it,
                )
            }
            .getOrNull() ?: return

        // The pixels, each as the layer it was; no layers if they can't be read.
        val encoder = Base64.getEncoder()
        // Layers are looked up under the same `KIND-id` key that `recreate` returns, e.g.
        // `DESIGN-42`. A failed lookup bins the picture with an empty `layers` array rather than
        // not at all.
        val stacked = runCatching { layers.pixelsOf(workspaceId, "${kind.name}-$id") }.getOrDefault(emptyList())
        val layerMaps = stacked.map { layer ->
            mapOf("name" to layer.name, "visible" to layer.visible, "picture" to layer.picture, "png" to encoder.encodeToString(layer.png))
        }
        // With map `+`, the right-hand entries win on a duplicate key. `source` is always
        // `kind.name` (`DESIGN`, `IMAGE` or `TASK`), which `recreate` reads to pick the kind to
        // rebuild.
        val snapshot = fields + mapOf("name" to name, "source" to kind.name, "bytes" to encoder.encodeToString(bytes), "layers" to layerMaps)

        recycleBin.binPicture(workspaceId, id, catalogId, name, mapper.writeValueAsString(snapshot))
    }

    /**
     * Brings a picture back, as the kind it was: as a picture of its workflow (when its run still stands), as
     * a task's picture (when its task still stands), or as an orphan picture.
     *
     * @return the restored artifact's key, as `KIND-id`.
     */
    @Transactional
    fun recreate(workspaceId: Long, catalogId: Long?, snapshot: String): String {
        val json = mapper.readTree(snapshot)
        // The bytes are decoded from the standard Base64 alphabet, the same one `write` encoded
        // them with.
        val bytes = Base64.getDecoder().decode(json.path("bytes").asString())
        // Falls back to the display name when `filename` is absent or isn't a JSON string.
        val filename = text(json, "filename") ?: json.path("name").asString()
        val contentType = text(json, "contentType") ?: "image/png"
        val prompt = text(json, "prompt") ?: ""
        // An absent or unparseable `drawnAt` becomes the time of restoring, not an error.
        val drawnAt = text(json, "drawnAt")?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() } ?: OffsetDateTime.now()
        // A null `catalogId` stays null. Otherwise the id goes through `resolveOrDefault` for
        // IMAGE catalogs, and the stored row gets whatever that returns.
        val catalog = catalogId?.let { catalogs.resolveOrDefault(workspaceId, DesignCatalogKind.IMAGE, it) }
        // The bytes are stored anew and the new location is used. The snapshot's old location is
        // never read back.
        val location = store.put(workspaceId, filename, bytes)

        // Both are null unless the snapshot holds a JSON number, so a snapshot from another kind
        // yields null here.
        val executionId = long(json, "executionId")
        val taskId = long(json, "taskId")

        // The first branch that holds decides the kind. For example, `source` `IMAGE` with
        // `executionId` 7 whose run has since been deleted fails the first test and skips the
        // second, so it is saved as a design image and keyed `DESIGN-<new id>`. A `DESIGN`
        // snapshot always lands in `else`.
        val artifactKey = when {
            // The run must still exist, because the restored row points at it by `executionId`.
            text(json, "source") == "IMAGE" && executionId != null && runExists(executionId) -> {
                val restored = pictures.save(
                    ExecutionPicture(
                        executionId = executionId, nodeKey = text(json, "nodeKey") ?: "", workspaceId = workspaceId,
                        prompt = prompt, filename = filename, contentType = contentType, sizeBytes = bytes.size.toLong(),
                        location = location, drawnAt = drawnAt, catalogId = catalog,
                    ),
                )
                "${ArtifactKind.IMAGE.name}-${restored.id}"
            }
            // The same rule for tasks: a missing task sends the picture to the orphan branch.
            text(json, "source") == "TASK" && taskId != null && tasks.existsById(taskId) -> {
                val restored = taskPictures.save(
                    TaskPicture(
                        taskId = taskId, workspaceId = workspaceId, prompt = prompt, filename = filename,
                        contentType = contentType, sizeBytes = bytes.size.toLong(), location = location,
                        drawnAt = drawnAt, catalogId = catalog,
                    ),
                )
                "${ArtifactKind.TASK.name}-${restored.id}"
            }
            else -> {
                // An orphan picture — or one whose run or task is gone.
                val restored = designImages.save(
                    DesignImage(
                        workspaceId = workspaceId, modelId = long(json, "modelId"), modelName = text(json, "modelName") ?: "",
                        prompt = prompt, size = text(json, "size"), quality = text(json, "quality"), style = text(json, "style"),
                        filename = filename, contentType = contentType, sizeBytes = bytes.size.toLong(),
                        location = location, drawnBy = text(json, "drawnBy") ?: who(), drawnAt = drawnAt,
                        name = text(json, "pictureName"), catalogId = catalog,
                    ),
                )
                "${ArtifactKind.DESIGN.name}-${restored.id}"
            }
        }

        // Restores the layers, if the snapshot kept any.
        val stacked = json.path("layers").values().map { layer ->
            LayerPixels(
                name = text(layer, "name"),
                visible = layer.path("visible").asBoolean(true),
                picture = layer.path("picture").asBoolean(false),
                png = Base64.getDecoder().decode(layer.path("png").asString()),
            )
        }
        // With no layers in the snapshot, `keep` isn't called at all.
        if (stacked.isNotEmpty()) {
            // Layers are filed under the new row's key, not the id the picture had when it was
            // binned.
            layers.keep(workspaceId, artifactKey, stacked)
        }
        return artifactKey
    }

    /** Whether the workflow run the picture came from still exists. */
    private fun runExists(executionId: Long): Boolean =
        (entities.createNativeQuery("select count(*) from workflow_execution where id = :id")
            .setParameter("id", executionId).singleResult as Number).toLong() > 0

    /**
     * Returns null for a missing field, a JSON null or any non-string node. A number such as 5
     * yields null rather than `"5"`.
     */
    private fun text(node: JsonNode, field: String): String? {
        val value = node.path(field)
        return if (value.isString) value.asString() else null
    }

    /**
     * Returns null unless the node is numeric, so a numeric string such as `"7"` yields null. This
     * is why a run or task id must have been written as a number.
     */
    private fun long(node: JsonNode, field: String): Long? {
        val value = node.path(field)
        return if (value.isNumber) value.asLong() else null
    }

    /** Who to credit work to — the signed-in name, else the acting user, else the system. */
    private fun who(): String =
        SecurityContextHolder.getContext().authentication?.name ?: ActingIn.actor() ?: "orknux"
}
