package io.telrarel.orknux.server.design

/**
 * Recognises an import's format from its file name, falling back to its leading bytes when the
 * name says nothing known.
 */
enum class DocumentImportFormat(val said: String) {
    PDF("PDF"), MARKDOWN("Markdown"), MARKDOWN_ZIP("Markdown"), ODT("ODT"), DOCX("DOCX"), HTML("HTML"), TEXT("Text");

    companion object {
        fun of(filename: String, bytes: ByteArray): DocumentImportFormat? {
            // A known extension decides alone, in any letter case; the bytes are looked at only
            // when it is unknown or missing.
            return when (filename.substringAfterLast('.', "").lowercase()) {
                "md", "markdown" -> MARKDOWN
                "zip" -> MARKDOWN_ZIP
                "odt" -> ODT
                "docx" -> DOCX
                "html", "htm", "xhtml" -> HTML
                "txt", "text" -> TEXT
                "pdf" -> PDF
                else -> sniffed(bytes)
            }
        }

        // Only bytes that name a format outright answer; anything else is null.
        private fun sniffed(bytes: ByteArray): DocumentImportFormat? {
            // ISO-8859-1 decodes every byte to a character, so a binary header never fails to decode.
            val head = String(bytes, 0, minOf(bytes.size, 512), Charsets.ISO_8859_1)
            return when {
                // Only the first 512 bytes are read, so each marker must fall within them.
                head.startsWith("%PDF") -> PDF
                // An OpenDocument names its type in its leading `mimetype` entry.
                head.startsWith("PK") && head.contains("mimetypeapplication/vnd.oasis.opendocument.text") -> ODT
                // Both ODT and DOCX are zip archives starting with PK, so the ODT mimetype is
                // tested first; any other zip without a content-types entry is null.
                head.startsWith("PK") && head.contains("[Content_Types].xml") -> DOCX
                // Leading whitespace is allowed before an HTML opening, and its case is ignored.
                head.trimStart().lowercase().let { it.startsWith("<!doctype html") || it.startsWith("<html") } -> HTML
                else -> null
            }
        }
    }
}
