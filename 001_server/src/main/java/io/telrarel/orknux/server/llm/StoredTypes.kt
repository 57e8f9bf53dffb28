package io.telrarel.orknux.server.llm

import java.nio.ByteBuffer

/**
 * What a producer's bytes plainly are, from their magic bytes or their name.
 */
object StoredTypes {

    /** Picture types that can be shown as pictures. */
    val SHOWN_PICTURES = setOf(
        "image/png", "image/jpeg", "image/gif", "image/webp",
    )

    /** Content types outside text/ that still read as text. */
    private val TEXT_TYPES = setOf(
        "application/json", "application/xml", "application/javascript",
        "application/yaml", "image/svg+xml",
    )

    /** Content types by file extension. */
    private val EXTENSIONS = mapOf(
        "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
        "gif" to "image/gif", "webp" to "image/webp", "bmp" to "image/bmp",
        "svg" to "image/svg+xml", "pdf" to "application/pdf",
        "zip" to "application/zip", "gz" to "application/gzip",
        "tgz" to "application/gzip", "mid" to "audio/midi", "midi" to "audio/midi",
        "mp3" to "audio/mpeg", "wav" to "audio/wav", "mp4" to "video/mp4",
        "txt" to "text/plain", "log" to "text/plain", "md" to "text/markdown",
        "csv" to "text/csv", "tsv" to "text/tab-separated-values",
        "html" to "text/html", "htm" to "text/html", "css" to "text/css",
        "js" to "application/javascript", "json" to "application/json",
        "xml" to "application/xml", "yaml" to "application/yaml",
        "yml" to "application/yaml",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    )

    /**
     * What the bytes say they are, else what their name says, else nothing.
     *
     * A zip container whose name says it is an OOXML document is reported as
     * that OOXML type rather than "application/zip".
     */
    fun typeOf(bytes: ByteArray, name: String? = null): String? {
        val said = magic(bytes)
        val named = name?.let { byExtension(it) }
        // OOXML files are zip archives, so the magic alone cannot tell a .docx from a plain zip;
        // the name settles it.
        return if (said == "application/zip" && named?.startsWith("application/vnd.openxmlformats") == true) {
            named
        } else {
            said ?: named
        }
    }

    /** What the BYTES say they are, from the formats whose magic is certain. */
    fun magic(bytes: ByteArray): String? {
        // Only the first 300 bytes are decoded for the SVG check; a multibyte character cut at
        // that limit becomes a replacement character and does no harm.
        val head = String(bytes, 0, minOf(bytes.size, 300), Charsets.UTF_8)
        return when {
            at(bytes, 0) == 0x89 && ascii(bytes, 1, "PNG") -> "image/png"
            at(bytes, 0) == 0xFF && at(bytes, 1) == 0xD8 && at(bytes, 2) == 0xFF -> "image/jpeg"
            ascii(bytes, 0, "GIF8") -> "image/gif"
            ascii(bytes, 0, "RIFF") && ascii(bytes, 8, "WEBP") -> "image/webp"
            // Two bytes alone are too weak a sign, so a bitmap must also be longer than its
            // 14-byte file header.
            ascii(bytes, 0, "BM") && bytes.size > 14 -> "image/bmp"
            ascii(bytes, 0, "%PDF") -> "application/pdf"
            ascii(bytes, 0, "PK") && at(bytes, 2) == 3 && at(bytes, 3) == 4 -> "application/zip"
            at(bytes, 0) == 0x1F && at(bytes, 1) == 0x8B -> "application/gzip"
            ascii(bytes, 0, "MThd") -> "audio/midi"
            // Leading byte-order marks and whitespace are skipped, and an XML prolog counts only
            // if an svg tag follows within the head.
            head.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
                .let { it.startsWith("<svg") || (it.startsWith("<?xml") && it.contains("<svg")) } ->
                "image/svg+xml"
            else -> null
        }
    }

    fun byExtension(name: String): String? {
        // Only the last path segment is used, so a dot in a directory name is ignored; a name
        // without a dot gives an empty extension and no type.
        val ext = name.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return EXTENSIONS[ext]
    }

    /**
     * Whether a content type reads as text, ignoring its parameters: any
     * text/ type, the listed application types, and the "+json" and "+xml"
     * families.
     */
    fun isText(type: String?): Boolean {
        if (type == null) return false
        // Parameters such as "; charset=utf-8" and case are dropped, so "Text/HTML; charset=x"
        // counts as text.
        val bare = type.substringBefore(';').trim().lowercase()
        return bare.startsWith("text/") || bare in TEXT_TYPES || bare.endsWith("+json") || bare.endsWith("+xml")
    }

    /** Whether the bytes hold no NUL byte and decode as UTF-8. */
    fun readsAsText(bytes: ByteArray): Boolean {
        // A NUL byte is valid UTF-8 but marks binary data, so it rules the bytes out first; empty
        // input passes.
        if (bytes.any { it.toInt() == 0 }) return false
        // A fresh decoder reports malformed input as an error rather than replacing it, so invalid
        // UTF-8 fails here.
        return runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)) }.isSuccess
    }

    /**
     * Reading past the end gives -1, which matches no byte, so short input never throws.
     */
    private fun at(bytes: ByteArray, i: Int): Int = if (bytes.size > i) bytes[i].toInt() and 0xFF else -1

    private fun ascii(bytes: ByteArray, from: Int, text: String): Boolean =
        text.indices.all { at(bytes, from + it) == text[it].code }
}
