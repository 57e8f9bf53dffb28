package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.attachment.AttachmentStore
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

/**
 * The service over [DesignImageLayer] rows: reading a picture's layers, writing a drawing,
 * copying or moving layers between pictures, and removing them along with their stored files.
 */
@Service
class DesignImageLayers(
    private val rows: DesignImageLayerRepository,
    private val store: AttachmentStore,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** The layers of a picture, ordered by their place. */
    fun of(workspaceId: Long, imageId: String): List<DesignImageLayer> =
        rows.findByWorkspaceIdAndImageIdOrderByPlaceAsc(workspaceId, imageId)

    /** One row by its id, or null if there is none. */
    fun byId(id: Long): DesignImageLayer? = rows.findById(id).orElse(null)

    /** The layers of a picture with their pixels read from the store, ordered by their place. */
    fun pixelsOf(workspaceId: Long, imageId: String): List<LayerPixels> = of(workspaceId, imageId).map {
        LayerPixels(
            name = it.name,
            visible = it.visible,
            picture = it.picture,
            png = store.open(it.location).use { stream -> stream.readBytes() },
        )
    }

    /** Replace the layers of a picture with [layers], stored in the given order. Picture layers
     *  are kept without a name. */
    fun keep(workspaceId: Long, imageId: String, layers: List<LayerPixels>) {
        // Old rows and files go first, so the new layers start again at place 0 with no leftovers.
        forget(workspaceId, imageId)
        // The list index becomes the place, so places run 0, 1, 2 in the order given, even if the
        // old layers had gaps.
        layers.forEachIndexed { index, layer ->
            rows.save(
                DesignImageLayer(
                    workspaceId = workspaceId,
                    imageId = imageId,
                    place = index,
                    picture = layer.picture,
                    name = if (layer.picture) null else layer.name,
                    visible = layer.visible,
                    sizeBytes = layer.png.size.toLong(),
                    location = store.put(workspaceId, "layer.png", layer.png),
                ),
            )
        }
    }

    /** The layers of [from] with their pixels, each one that can be read and is not already
     *  [width] by [height] fitted to that size. */
    fun copied(workspaceId: Long, from: String, width: Int, height: Int): List<LayerPixels> =
        pixelsOf(workspaceId, from).map {
            // Pixels that cannot be read as a picture are passed through unchanged rather than
            // failing the copy.
            val captured = PictureScaling.read(it.png) ?: return@map it
            // A layer already at the target size is kept as is, without being encoded again.
            if (captured.width == width && captured.height == height) return@map it
            it.copy(png = PictureScaling.png(PictureScaling.fitted(captured, width, height)))
        }

    /** The rows of [from] handed over to [to], with [to]'s own layers removed first. */
    fun move(workspaceId: Long, from: String, to: String) {
        // The target is cleared first, so its old layers and files are not mixed with the moved
        // ones; the moved rows keep their places and stored files.
        forget(workspaceId, to)
        rows.findByWorkspaceIdAndImageIdOrderByPlaceAsc(workspaceId, from).forEach {
            it.imageId = to
            rows.save(it)
        }
    }

    /** Delete a picture's layers, then their files; a file that cannot be removed is only
     *  logged. */
    fun forget(workspaceId: Long, imageId: String) {
        val rows = rows.findByWorkspaceIdAndImageIdOrderByPlaceAsc(workspaceId, imageId)
        // With no rows there is nothing to delete or log.
        if (rows.isEmpty()) return
        // Rows are deleted before their files, so a failed file removal leaves a stray file, never
        // a row pointing at a missing one.
        this.rows.deleteAll(rows)
        for (row in rows) runCatching {
            store.remove(row.location)
        }.onFailure {
            log.warn("Layer {} of {} deleted but its file at {} was not", row.id, imageId, row.location, it)
        }
    }
}
