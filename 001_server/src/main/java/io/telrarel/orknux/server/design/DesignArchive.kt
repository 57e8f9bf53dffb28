/*
 * Packs a picture, its layer PNGs and a JSON description into one ZIP byte array, and unpacks such
 * a ZIP back into the same shapes. write builds project.json with the entry path of the picture
 * and of each layer, then adds those entries uncompressed. read loads every non-directory entry
 * into a map under an entry-count cap and a per-entry size cap, then finds the picture and layers
 * through the paths that project.json names. Every refused input ends in
 * DesignImageRefusedException with a message meant for the user.
 */
package io.telrarel.orknux.server.design

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The `.orkx` archive: a ZIP holding the picture, its layers and a
 * project.json describing them and how the picture was drawn.
 */
internal object DesignArchive {
    /**
     * read refuses any project.json whose "format" text is missing or differs from this; VERSION
     * is written but read does not look at it.
     */
    const val FORMAT = "orknux-picture"
    const val VERSION = 2
    const val PROJECT = "project.json"

    data class Project(
        val name: String?,
        val prompt: String?,
        val model: String?,
        val size: String?,
        val quality: String?,
        val style: String?,
        val drawnBy: String?,
        val drawnAt: String?,
    )

    data class Layer(val name: String?, val visible: Boolean, val picture: Boolean, val png: ByteArray) {
        /**
         * Equality is by instance, so two layers with identical fields and bytes still count as
         * different.
         */
        override fun equals(other: Any?): Boolean = this === other

        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /** What an opened `.orkx` gives back: the picture and its layer stack. */
    data class Read(val project: Project, val image: ByteArray, val layers: List<Layer> = emptyList()) {
        override fun equals(other: Any?): Boolean = this === other

        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /**
     * How many entries beyond the layer cap an archive may hold: a ceiling
     * against a hostile file.
     */
    private const val ROOM = 16

    fun write(
        mapper: ObjectMapper,
        project: Project,
        image: ByteArray,
        contentType: String,
        layers: List<Layer> = emptyList(),
    ): ByteArray {
        val picture = "picture.${extensionOf(contentType)}"
        // Entry paths come from the position in the list, not the layer name: the third layer is
        // always layers/2.png.
        val layerFiles = layers.indices.map { "layers/$it.png" }
        // linkedMapOf keeps insertion order, so the JSON fields come out in the order listed here.
        val json = mapper.writeValueAsBytes(linkedMapOf(
            "format" to FORMAT,
            "version" to VERSION,
            "picture" to picture,
            "contentType" to contentType,
            "name" to project.name,
            "prompt" to project.prompt,
            "drawnWith" to linkedMapOf(
                "model" to project.model,
                "size" to project.size,
                "quality" to project.quality,
                "style" to project.style,
                "drawnBy" to project.drawnBy,
                "drawnAt" to project.drawnAt,
            ),
            // Each layer: the entry holding its PNG, its name, whether it is
            // visible and whether it holds the picture.
            "layers" to layers.mapIndexed { index, layer ->
                linkedMapOf(
                    "file" to layerFiles[index],
                    "name" to layer.name,
                    "visible" to layer.visible,
                    "picture" to layer.picture,
                )
            },
        ))
        val archive = ByteArrayOutputStream()
        ZipOutputStream(archive).use { zip ->
            zip.putNextEntry(ZipEntry(PROJECT))
            zip.write(json)
            zip.closeEntry()
            stored(zip, picture, image)
            for (index in layers.indices) stored(zip, layerFiles[index], layers[index].png)
        }
        return archive.toByteArray()
    }

    /** A ZIP entry stored uncompressed, with its sizes and CRC set up front. */
    private fun stored(zip: ZipOutputStream, name: String, bytes: ByteArray) {
        val entry = ZipEntry(name)
        // A STORED entry must carry its size, compressed size and CRC before putNextEntry, or
        // ZipOutputStream throws a ZipException.
        entry.method = ZipEntry.STORED
        entry.size = bytes.size.toLong()
        entry.compressedSize = bytes.size.toLong()
        entry.crc = CRC32().apply { update(bytes) }.value
        zip.putNextEntry(entry)
        zip.write(bytes)
        zip.closeEntry()
    }

    /** Opens an `.orkx`, carefully: it is hostile input like any other. */
    fun read(mapper: ObjectMapper, archive: ByteArray, maxBytes: Long, mostLayers: Int): Read {
        // Keyed by entry name, so a repeated name replaces the earlier bytes instead of adding an
        // entry.
        val entries = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(archive)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                // Checked before reading the entry: with mostLayers 10, 26 entries are accepted
                // and the 27th distinct one is refused.
                if (entries.size >= mostLayers + ROOM) {
                    throw DesignImageRefusedException("That .orkx file holds more than a picture, its layers and its project.")
                }
                // maxBytes caps each entry's uncompressed bytes on its own, not the archive as a
                // whole.
                entries[entry.name] = bounded(zip, maxBytes)
            }
        }
        val json = entries[PROJECT]
            ?: throw DesignImageRefusedException("That file is not an .orkx archive: it has no $PROJECT.")
        // runCatching turns any parse failure into a refusal instead of letting the mapper's
        // exception escape.
        val project = runCatching { mapper.readTree(json) }.getOrNull()
            ?: throw DesignImageRefusedException("The $PROJECT in that .orkx file could not be read.")
        if (text(project, "format") != FORMAT) {
            throw DesignImageRefusedException("That .orkx file is not an Orknux picture.")
        }
        val picturePath = text(project, "picture")
        // The path is only a key into the loaded entries, never a filesystem path.
        val image = picturePath?.let { entries[it] }
            ?: throw DesignImageRefusedException("That .orkx file holds no picture.")

        val layersNode = project.path("layers")
            .takeIf { it.isArray }?.toList().orEmpty()
        if (layersNode.size > mostLayers) {
            throw DesignImageRefusedException("That .orkx file holds more layers than this installation keeps.")
        }
        val layers = layersNode.map { node ->
            val png = text(node, "file")?.let { entries[it] }
                ?: throw DesignImageRefusedException("A layer that .orkx file lists is not in it.")
            Layer(
                name = text(node, "name"),
                visible = node.path("visible").let { !it.isBoolean || it.booleanValue() },
                picture = node.path("picture").let { it.isBoolean && it.booleanValue() },
                png = png,
            )
        }

        // A missing drawnWith gives a missing node, so all six drawing fields read as null.
        val drawn = project.path("drawnWith")
        return Read(Project(
            name = text(project, "name"),
            prompt = text(project, "prompt"),
            model = text(drawn, "model"),
            size = text(drawn, "size"),
            quality = text(drawn, "quality"),
            style = text(drawn, "style"),
            drawnBy = text(drawn, "drawnBy"),
            drawnAt = text(drawn, "drawnAt"),
        ), image, layers)
    }

    /**
     * Counts bytes as they are actually read rather than trusting the entry's declared size. With
     * maxBytes 100,000, reads of 65,536 and then 40,000 bytes reach a total of 105,536, so the
     * entry is refused before the second chunk is kept.
     */
    private fun bounded(zip: ZipInputStream, maxBytes: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(65_536)
        var total = 0L
        while (true) {
            val read = zip.read(buffer)
            if (read < 0) break
            total += read
            if (total > maxBytes) {
                throw DesignImageRefusedException("That .orkx file is larger than this installation keeps.")
            }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    private fun text(node: JsonNode, field: String): String? {
        val value = node.path(field)
        // Only non-blank string nodes count: numbers, booleans, blank text and missing fields all
        // give null.
        return if (value.isString) value.stringValue()?.takeIf { it.isNotBlank() } else null
    }

    /**
     * The match ignores case, so "IMAGE/JPEG" gives jpg. A type carrying parameters, or any
     * unknown type, falls through to png.
     */
    private fun extensionOf(contentType: String) = when (contentType.lowercase()) {
        "image/jpeg" -> "jpg"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        else -> "png"
    }
}
