package io.telrarel.orknux.server.diagram

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/**
 * Turns an uploaded picture into a data URL: PNG and JPEG are kept as they are, anything else
 * ImageIO can read is re-encoded to PNG.
 */
object DiagramPictureData {

    /**
     * Scans for ImageIO plugins with this class's classloader as the thread context loader, so
     * readers shipped with the application are found; the previous loader is put back afterwards.
     */
    init {
        val previous = Thread.currentThread().contextClassLoader
        try {
            Thread.currentThread().contextClassLoader = DiagramPictureData::class.java.classLoader
            ImageIO.scanForPlugins()
        } finally {
            Thread.currentThread().contextClassLoader = previous
        }
    }

    /**
     * The picture as a data URL, or null when ImageIO cannot read it or cannot write it as PNG.
     * Parameters after a `;` in [type] are ignored.
     */
    fun of(type: String, bytes: ByteArray): String? {
        // Parameters and case are dropped, so "Image/PNG; x=y" is treated as image/png.
        val said = type.substringBefore(';').trim().lowercase()
        // For PNG and JPEG only the declared type decides, and the bytes are encoded exactly as
        // given, without being read.
        if (said in DRAWN) return address(said, bytes)

        // ImageIO.read gives null when no reader recognises the bytes. runCatching also turns a
        // failed read into null.
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: return null
        val png = ByteArrayOutputStream()
        // ImageIO.write returns false when no PNG writer accepts the image.
        if (!ImageIO.write(image, "png", png)) return null
        return address("image/png", png.toByteArray())
    }

    private fun address(type: String, bytes: ByteArray): String =
        "data:$type;base64," + Base64.getEncoder().encodeToString(bytes)

    /** The types kept as uploaded, without re-encoding. */
    private val DRAWN = setOf("image/png", "image/jpeg")
}
