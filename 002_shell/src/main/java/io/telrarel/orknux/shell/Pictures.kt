package io.telrarel.orknux.shell

/**
 * What a picture is, from its first bytes or its name, and how large. Read from the bytes themselves,
 * without java.awt or javax.imageio, which the native build of the shell does not reach.
 */
object Pictures {
    private val BY_EXTENSION = mapOf(
        "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
        "webp" to "image/webp", "bmp" to "image/bmp", "svg" to "image/svg+xml",
    )

    /** The picture type the bytes start with, or null when they are not a picture known here. */
    fun sniff(bytes: ByteArray): String? = when {
        at(bytes, 0) == 0x89 && ascii(bytes, 1, "PNG") -> "image/png"
        at(bytes, 0) == 0xFF && at(bytes, 1) == 0xD8 && at(bytes, 2) == 0xFF -> "image/jpeg"
        ascii(bytes, 0, "GIF8") -> "image/gif"
        ascii(bytes, 0, "RIFF") && ascii(bytes, 8, "WEBP") -> "image/webp"
        ascii(bytes, 0, "BM") && bytes.size > 14 -> "image/bmp"
        String(bytes, 0, minOf(bytes.size, 300), Charsets.UTF_8).trimStart('\uFEFF', ' ', '\t', '\r', '\n')
            .let { it.startsWith("<svg") || (it.startsWith("<?xml") && it.contains("<svg")) } -> "image/svg+xml"
        else -> null
    }

    /** The picture type a file name says, or null when its extension is not a picture's. */
    fun typeOf(fileName: String): String? =
        BY_EXTENSION[fileName.substringAfterLast('/').substringAfterLast('\\').substringAfterLast('.', "").lowercase()]

    /** The file extension for a picture type; png for any type not known here. */
    fun extensionOf(contentType: String): String = when (contentType.substringBefore(';').trim().lowercase()) {
        "image/jpeg" -> "jpg"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        "image/bmp" -> "bmp"
        "image/svg+xml" -> "svg"
        else -> "png"
    }

    /** Width and height as the picture's header gives them, or null when it cannot be read. */
    fun dimensions(bytes: ByteArray): Pair<Int, Int>? = when (sniff(bytes)) {
        "image/png" -> if (bytes.size >= 24) big(bytes, 16, 4) to big(bytes, 20, 4) else null
        "image/gif" -> if (bytes.size >= 10) little(bytes, 6, 2) to little(bytes, 8, 2) else null
        "image/bmp" -> if (bytes.size >= 26) little(bytes, 18, 4) to Math.abs(little(bytes, 22, 4)) else null
        "image/webp" -> webp(bytes)
        "image/jpeg" -> jpeg(bytes)
        else -> null
    }

    private fun webp(b: ByteArray): Pair<Int, Int>? = when {
        b.size >= 30 && ascii(b, 12, "VP8X") -> little(b, 24, 3) + 1 to little(b, 27, 3) + 1
        b.size >= 30 && ascii(b, 12, "VP8 ") -> (little(b, 26, 2) and 0x3FFF) to (little(b, 28, 2) and 0x3FFF)
        b.size >= 25 && ascii(b, 12, "VP8L") -> little(b, 21, 4).let { (it and 0x3FFF) + 1 to ((it shr 14) and 0x3FFF) + 1 }
        else -> null
    }

    /** The size in the first start-of-frame marker, walking the segments from the top. */
    private fun jpeg(b: ByteArray): Pair<Int, Int>? {
        var i = 2
        while (i + 9 < b.size) {
            if (at(b, i) != 0xFF) return null
            val marker = at(b, i + 1)
            if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return big(b, i + 7, 2) to big(b, i + 5, 2)
            }
            i += 2 + big(b, i + 2, 2)
        }
        return null
    }

    private fun at(b: ByteArray, i: Int): Int = if (i < b.size) b[i].toInt() and 0xFF else -1

    private fun ascii(b: ByteArray, from: Int, text: String): Boolean =
        b.size >= from + text.length && text.indices.all { at(b, from + it) == text[it].code }

    private fun big(b: ByteArray, from: Int, n: Int): Int = (0 until n).fold(0) { v, k -> (v shl 8) or at(b, from + k) }

    private fun little(b: ByteArray, from: Int, n: Int): Int = (0 until n).fold(0) { v, k -> v or (at(b, from + k) shl (8 * k)) }
}
