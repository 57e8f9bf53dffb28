/*
 * Reads the X11 clipboard through xclip by fetching its TARGETS list, then trying image types,
 * then a uri-list, then text, returning Clipped.Empty when none succeed. Writing pipes the picture
 * into xclip under its content type, after the detach prefix, and throws OrknuxException on a
 * nonzero exit.
 */
package io.telrarel.orknux.shell

import kotlin.text.Charsets.UTF_8

/**
 * The Linux clipboard under X11, through xclip.
 *
 * @param detach A prefix put before the `xclip` command, to run it in the background.
 */
class XClipboard(
    private val runner: Clipboards.Runner,
    private val detach: List<String> = emptyList(),
) : Clipboard {
    override val name = "xclip"

    /** Reads the clipboard selection as [type]. */
    private fun get(type: String): ByteArray? =
        output(runner, listOf("xclip", "-selection", "clipboard", "-t", type, "-o"))

    override fun read(): Clipped {
        val offered: ByteArray =
            get("TARGETS") ?: return Clipped.Empty
        val types = offered.toString(UTF_8).lines().map { it.trim() }

        // The order of IMAGE_TYPES decides which image type is used when several are offered.
        val picture = Clipboards.IMAGE_TYPES.firstOrNull { it in types }
        if (picture != null) {
            val bytes = get(picture)
            if (bytes != null && bytes.isNotEmpty()) return Clipped.Image(Picture(bytes, picture))
        }
        if ("text/uri-list" in types) {
            val listing = get("text/uri-list")?.toString(UTF_8)
            val paths = listing?.let { Clipboards.paths(it) }
            if (!paths.isNullOrEmpty()) return Clipped.Files(paths)
        }
        // The order sets preference: if both STRING and text/plain are offered, STRING is read.
        val text = listOf("UTF8_STRING", "text/plain;charset=utf-8", "STRING", "text/plain")
        val word = text.firstOrNull { it in types }
        if (word != null) {
            // A failed read returns Clipped.Empty instead of trying the next text type.
            return get(word)?.let { Clipped.Text(it.toString(UTF_8)) } ?: Clipped.Empty
        }
        return Clipped.Empty
    }

    override fun write(picture: Picture) {
        val status =
            runner.run(
                detach + listOf("xclip", "-selection", "clipboard", "-t", picture.contentType, "-i"),
                picture.bytes,
                false,
            ).first
        if (status != 0) throw OrknuxException("xclip could not take the picture.")
    }
}
