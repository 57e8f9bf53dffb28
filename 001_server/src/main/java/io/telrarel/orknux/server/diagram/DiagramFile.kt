package io.telrarel.orknux.server.diagram

/**
 * The finished file — its format and its bytes.
 * [text] reads the bytes as UTF-8, for the formats whose bytes are text.
 */
class DiagramFile(val format: DiagramFormat, val bytes: ByteArray) {
    /**
     * Meant for the text formats; for PNG or PDF the bytes are not UTF-8 text.
     */
    val text: String get() = bytes.toString(Charsets.UTF_8)
}
