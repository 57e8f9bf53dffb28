/*
 * Reads the Wayland clipboard by asking wl-paste which MIME types are offered, then fetching the
 * first kind that yields content: an image, then file paths, then text, with Clipped.Empty when
 * nothing fits or the type listing fails. Writing pipes the picture's bytes into wl-copy under its
 * content type, with the detach prefix in front, and throws OrknuxException on a nonzero exit
 * status.
 */
package io.telrarel.orknux.shell

import kotlin.text.Charsets.UTF_8

/**
 * The Linux clipboard under Wayland, through wl-clipboard.
 *
 * @param detach A prefix put before the `wl-copy` command, to run it in the background.
 */
class WaylandClipboard(
    private val runner: Clipboards.Runner,
    private val detach: List<String> = emptyList(),
) : Clipboard {
    override val name = "wl-clipboard"

    override fun read(): Clipped {
        val offered: String =
            output(runner, listOf("wl-paste", "--list-types"))?.toString(UTF_8)
                ?: return Clipped.Empty
        // Each type is trimmed so that stray whitespace or a carriage return does not break the
        // exact membership checks below.
        val types = offered.lines().map { it.trim() }

        // An image is preferred over paths and text.
        Clipboards.IMAGE_TYPES.firstOrNull { it in types }?.let { mime ->
            val bytes = output(runner, listOf("wl-paste", "--no-newline", "--type", mime))
            // Null or empty image bytes fall through to the uri-list and text checks instead of
            // returning an empty picture.
            if (bytes != null && bytes.isNotEmpty()) return Clipped.Image(Picture(bytes, mime))
        }

        if ("text/uri-list" in types) {
            val listing =
                output(runner, listOf("wl-paste", "--no-newline", "--type", "text/uri-list"))
                    ?.toString(UTF_8)
            val paths = listing?.let { Clipboards.paths(it) }
            // A listing that fails or yields no paths falls through to the text check.
            if (!paths.isNullOrEmpty()) return Clipped.Files(paths)
        }

        // Any text/ type, or the UTF8_STRING or STRING names, counts as text, and the paste runs
        // without --type so wl-paste picks the format.
        val text = types.any { it.startsWith("text/") || it == "UTF8_STRING" || it == "STRING" }
        if (text) {
            return output(runner, listOf("wl-paste", "--no-newline"))
                ?.let { Clipped.Text(it.toString(UTF_8)) }
                ?: Clipped.Empty
        }
        return Clipped.Empty
    }

    override fun write(picture: Picture) {
        val status =
            runner.run(detach + listOf("wl-copy", "--type", picture.contentType), picture.bytes, false).first
        if (status != 0) throw OrknuxException("wl-copy could not take the picture.")
    }
}
