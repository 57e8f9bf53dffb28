package io.telrarel.orknux.server.design

import com.github.miachm.sods.SpreadSheet
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FontStyle
import com.openhtmltopdf.outputdevice.helper.ExternalResourceControlPriority
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.jsoup.Jsoup
import org.jsoup.helper.W3CDom
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode
import com.github.miachm.sods.Sheet as OdsSheet

/**
 * Writes a document out as a file: a PDF (its HTML page drawn with the fonts it needs), a
 * standalone HTML page, Markdown (a zip with its pictures when it has any), an ODT text
 * document, or an ODS workbook with each of its tables as a sheet.
 */
@Service
class DocumentExports(
    @Lazy private val documents: DocumentAPI,
    @Lazy private val artifacts: WorkspaceArtifactAPI,
    private val store: AttachmentStore,
    private val mapper: ObjectMapper,
) {
    /** An exported file. */
    class Made(val bytes: ByteArray, val filename: String, val contentType: String, val extension: String)

    /** A picture's bytes and content type. */
    class Picture(val bytes: ByteArray, val contentType: String)

    /** The document [documentId] written as [format]: pdf, html, md, odt or ods. */
    fun export(documentId: Long, format: String): Made {
        /**
         * Case is ignored, so "PDF" works. An unknown format is refused before the document is
         * looked up.
         */
        val kind = format.lowercase()
        if (kind !in FORMATS) throw DocumentFormatUnknownException(format)
        val held = documents.find(documentId)
        val tree = documents.tree(held)
        val page = DocumentPage.of(held)
        val picture: (String) -> Picture? = { pictureOf(held.workspaceId, it) }
        /**
         * Any failure while writing becomes a DocumentExportFailedException naming the format and
         * the cause's message, or its class name when it has no message.
         */
        val made = try {
            when (kind) {
                "pdf" -> made(held, kind, "application/pdf", pdf(html(held, tree, page, picture)))
                "html" -> made(held, kind, "text/html", html(held, tree, page, picture).toByteArray())
                "odt" -> made(held, kind, "application/vnd.oasis.opendocument.text", DocumentOdt().write(tree, page, held.name, picture))
                "ods" -> made(held, kind, "application/vnd.oasis.opendocument.spreadsheet", ods(tree))
                else -> markdown(held, tree, picture)
            }
        } catch (refused: DocumentFormatUnknownException) {
            // A format refusal raised while writing passes through as itself, not wrapped as an
            // export failure.
            throw refused
        } catch (failed: Exception) {
            throw DocumentExportFailedException(kind, failed.message ?: failed.javaClass.simpleName)
        }
        /**
         * Recorded only once the file is made, so a failed export is never recorded.
         */
        documents.exported(held, kind)
        return made
    }

    /** A stored picture of the workspace, or null when there is none under [artifactId]. */
    fun pictureOf(workspaceId: Long, artifactId: String): Picture? {
        // Null when the artifact is unknown, is not an image, or its bytes are no longer in the
        // store.
        val stored = artifacts.storedOf(workspaceId, artifactId) ?: return null
        if (!stored.contentType.startsWith("image/") || !store.exists(stored.location)) return null
        return Picture(store.open(stored.location).use { it.readAllBytes() }, stored.contentType)
    }

    private fun made(held: DesignDocument, extension: String, contentType: String, bytes: ByteArray) =
        Made(bytes, "${fileName(held.name)}.$extension", contentType, extension)

    /** The page with each picture carried in it as a data URI; a missing picture keeps its id. */
    private fun html(held: DesignDocument, tree: ObjectNode, page: DocumentPage, picture: (String) -> Picture?): String {
        // Inlining works on a copy, so the tree passed in keeps its artifact ids.
        val inlined = tree.deepCopy()
        images(inlined) { attrs ->
            picture(attrs.path("artifact").asText(""))?.let {
                // For example, a PNG becomes "data:image/png;base64,…" in the artifact attribute.
                attrs.put("artifact", "data:${it.contentType};base64," + Base64.getEncoder().encodeToString(it.bytes))
            }
        }
        // The rules go in before the first "</style>". They name the families the PDF registers,
        // so text and code match the embedded fonts. A page with no style block gets none.
        return DocumentHtml().page(held.name, inlined, page)
            .replaceFirst("</style>", "body { font-family: '$SANS', sans-serif; } pre.code, code { font-family: '$MONO', monospace; }</style>")
    }

    /** The page drawn as a PDF; only data URIs are loaded, and the fonts cover what it writes. */
    private fun pdf(html: String): ByteArray = ByteArrayOutputStream().also { out ->
        val builder = PdfRendererBuilder()
            .useFastMode()
            .useExternalResourceAccessControl({ uri, _ -> uri.startsWith("data:", ignoreCase = true) }, ExternalResourceControlPriority.RUN_BEFORE_RESOLVING_URI)
        // A font file missing from the class path is skipped rather than failing the export.
        for ((file, family, weight, style) in FONTS) {
            if (javaClass.getResource(FONT_PATH + file) == null) continue
            // The supplier opens a fresh stream each time the renderer reads the font. The final
            // true embeds only the glyphs used.
            builder.useFont({ javaClass.getResourceAsStream(FONT_PATH + file) }, family, weight, style, true)
        }
        // The page is HTML, not XHTML: jsoup reads it into the DOM the renderer takes.
        builder.withW3cDocument(W3CDom().fromJsoup(Jsoup.parse(html)), null).toStream(out).run()
    }.toByteArray()

    /** Markdown alone, or in a zip with a `pictures/` folder when the document has pictures. */
    private fun markdown(held: DesignDocument, tree: ObjectNode, picture: (String) -> Picture?): Made {
        // Keeps pictures in order of first use, one entry per artifact however often it appears.
        val found = LinkedHashMap<String, Pair<String, Picture>>()
        val text = DocumentMarkdown(mapper).write(tree) { artifact ->
            val got = picture(artifact)
            // A picture that cannot be found keeps its artifact link in the text.
            if (got == null) DocumentMarkdown.ARTIFACT_SCHEME + artifact
            else found.getOrPut(artifact) { "pictures/$artifact.${extensionOf(got.contentType)}" to got }.first
        }
        // With no pictures the Markdown goes out bare, with no zip around it.
        if (found.isEmpty()) return made(held, "md", "text/markdown", text.toByteArray())
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                out.putNextEntry(ZipEntry("${fileName(held.name)}.md"))
                out.write(text.toByteArray())
                out.closeEntry()
                for ((path, got) in found.values) {
                    out.putNextEntry(ZipEntry(path))
                    out.write(got.bytes)
                    out.closeEntry()
                }
            }
        }.toByteArray()
        return Made(zip, "${fileName(held.name)}.zip", "application/zip", "zip")
    }

    /** Each table of the document as a sheet, its cells' text as values. */
    private fun ods(tree: ObjectNode): ByteArray {
        // Tables are gathered depth-first in document order, including tables nested inside cells.
        val tables = ArrayList<JsonNode>()
        fun walk(node: JsonNode) {
            if (node.path("type").asText("") == "table") tables.add(node)
            node.path("content").forEach { walk(it) }
        }
        walk(tree)
        val book = SpreadSheet()
        // A workbook with no sheets is not written, so an empty sheet stands in when there are no
        // tables.
        if (tables.isEmpty()) book.appendSheet(OdsSheet("Sheet1"))
        tables.forEachIndexed { at, table ->
            val rows: List<List<String>> = table.path("content").values().map { row -> row.path("content").values().map { cell -> text(cell).trim() } }
            // Width is the longest row, at least 1. Rows of 2 and 3 cells give 3 columns, and
            // shorter rows leave their end cells empty.
            val width = rows.maxOfOrNull { it.size }?.coerceAtLeast(1) ?: 1
            val sheet = OdsSheet("Table ${at + 1}", rows.size.coerceAtLeast(1), width)
            // Cells that read as plain decimals are stored as numbers; everything else as text.
            rows.forEachIndexed { r, cells -> cells.forEachIndexed { c, value -> sheet.getRange(r, c).setValue(number(value) ?: value) } }
            book.appendSheet(sheet)
        }
        return ByteArrayOutputStream().also { book.save(it) }.toByteArray()
    }

    private fun number(value: String): Double? =
        value.takeIf { NUMBER.matches(it) }?.toDoubleOrNull()

    /**
     * Paragraphs inside a cell are joined with newlines so they keep their lines. Other nodes join
     * their text directly.
     */
    private fun text(node: JsonNode): String =
        if (node.has("text")) node.path("text").asText("")
        else node.path("content").values().joinToString(if (node.path("type").asText("") in CELLS) "\n" else "") { text(it) }

    private fun images(node: JsonNode, change: (ObjectNode) -> Unit) {
        if (node.path("type").asText("") == "image" && node.path("attrs").isObject) change(node.path("attrs") as ObjectNode)
        node.path("content").forEach { images(it, change) }
    }

    /**
     * Unknown image types still get a file, with the extension "img".
     */
    private fun extensionOf(contentType: String) = when (contentType) {
        "image/png" -> "png"
        "image/jpeg" -> "jpg"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        else -> "img"
    }

    /** The name as a file name: characters a file system refuses become dashes. */
    private fun fileName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "-").trim().ifEmpty { "document" }.take(120)

    private data class Font(val file: String, val family: String, val weight: Int, val style: FontStyle)

    companion object {
        // The formats export accepts; anything else is refused up front.
        val FORMATS = setOf("pdf", "html", "md", "odt", "ods")
        private const val SANS = "DejaVu Sans"
        private const val MONO = "DejaVu Sans Mono"
        /** The DejaVu fonts served with the jasperreports-fonts package; they cover Latin, Greek and Cyrillic. */
        private const val FONT_PATH = "/net/sf/jasperreports/fonts/dejavu/"
        private val FONTS = listOf(
            Font("DejaVuSans.ttf", SANS, 400, FontStyle.NORMAL),
            Font("DejaVuSans-Bold.ttf", SANS, 700, FontStyle.NORMAL),
            Font("DejaVuSans-Oblique.ttf", SANS, 400, FontStyle.ITALIC),
            Font("DejaVuSans-BoldOblique.ttf", SANS, 700, FontStyle.ITALIC),
            Font("DejaVuSansMono.ttf", MONO, 400, FontStyle.NORMAL),
            Font("DejaVuSansMono-Bold.ttf", MONO, 700, FontStyle.NORMAL),
        )
        // Plain decimals only: "-3" and "12.5" match, while "1e3", "+4", ".5" and "1,000" stay
        // text.
        private val NUMBER = Regex("-?\\d+(\\.\\d+)?")
        private val CELLS = setOf("tableCell", "tableHeader")
    }
}
