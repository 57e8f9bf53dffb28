/*
 * Lists a workspace's saved artifacts whose content type is text, PDF, JSON or XML, newest first,
 * and pulls their text and pictures out for a research. Both text and pictures read the whole
 * stored content into memory, then branch on the content type as normalized by typeOf. Any failure
 * while reading or parsing is logged and turned into null or an empty list. PDF pictures are
 * re-encoded as PNG bytes, while HTML pictures come from WorkspaceResearchWeb.picturesOn and carry
 * no bytes.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.workflow.SavedArtifact
import io.telrarel.orknux.server.workflow.SavedArtifactRepository
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.text.PDFTextStripper
import org.jsoup.Jsoup
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

/**
 * The workspace documents a research draws on, and reads them back. Content is
 * taken as text: HTML is stripped to its text, a PDF is read with PDFBox, anything
 * else is read as it is.
 */
@Component
class ResearchDocuments(
    private val saved: SavedArtifactRepository,
    private val store: AttachmentStore
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /** Every readable document of the workspace, newest first. */
    fun of(workspaceId: Long): List<SavedArtifact> = saved.findByWorkspaceId(workspaceId)
        .filter { readable(it.contentType) }
        .sortedWith(compareByDescending<SavedArtifact> { it.savedAt }.thenByDescending { it.id })

    /** The document's words, or null when they cannot be read. */
    fun text(document: SavedArtifact): String? = runCatching {
        // The whole document is loaded into memory before parsing, and use closes the stream even
        // when reading fails.
        val bytes = store.open(document.location).use { it.readBytes() }
        when (typeOf(document.contentType)) {
            // sortByPosition orders the extracted text by where it sits on the page, not by
            // content stream order.
            PDF -> Loader.loadPDF(bytes).use { PDFTextStripper().apply { sortByPosition = true }.getText(it) }
            // Bytes are decoded as UTF-8 whatever charset the content type names, and text() keeps
            // only the text, without tags.
            HTML -> Jsoup.parse(String(bytes, Charsets.UTF_8)).text()
            else -> String(bytes, Charsets.UTF_8)
        }
    }.onFailure { log.warn("Could not read document {} for a research", document.id, it) }.getOrNull()

    /** Up to [most] pictures of the document, linked back to it. */
    fun pictures(document: SavedArtifact, most: Int): List<DocumentPicture> =
        runCatching {
            // Serves as the page of every hit, and with a #page fragment as its url.
            val link = "/api/artifacts/${document.id}"
            when (typeOf(document.contentType)) {
                PDF -> {
                    val bytes = store.open(document.location).use { it.readBytes() }
                    Loader.loadPDF(bytes).use { pdf ->
                        val found = mutableListOf<DocumentPicture>()
                        pdf.pages.forEachIndexed { at, page ->
                            val resources = page.resources ?: return@forEachIndexed
                            for (name in resources.xObjectNames) {
                                // Checked before each image, so no more than most pictures are
                                // kept; return@use leaves both loops at once and still closes the
                                // PDF. With most at zero or below, the result is empty.
                                if (found.size >= most) return@use found
                                // Only image XObjects listed directly in a page's resources are
                                // taken; forms and other kinds are skipped.
                                val image = resources.getXObject(name) as? PDImageXObject ?: continue
                                // Multiplied as Long so large sizes cannot overflow Int. For
                                // example, 6000 by 5000 gives 30,000,000 pixels, which is over the
                                // limit, so that image is skipped without being decoded.
                                if (image.width.toLong() * image.height > MOST_PDF_PICTURE_PIXELS) continue
                                val png = ByteArrayOutputStream()
                                ImageIO.write(image.image, "png", png)
                                // Pages are counted from one: at 0 becomes page=1.
                                found += DocumentPicture(
                                    ImageHit(
                                        url = "$link#page=${at + 1}",
                                        caption = "${document.name}, page ${at + 1}",
                                        page = link,
                                    ),
                                    png.toByteArray(),
                                )
                            }
                        }
                        found
                    }
                }
                HTML -> {
                    val html = store.open(document.location).use { String(it.readBytes(), Charsets.UTF_8) }
                    // The limit is applied after the whole page has been scanned for pictures.
                    WorkspaceResearchWeb.picturesOn(Jsoup.parse(html), link)
                        .take(most)
                        .map { DocumentPicture(it, null) }
                }
                else -> emptyList()
            }
        }.onFailure { log.warn("Could not look for pictures in document {} for a research", document.id, it) }
            .getOrElse { emptyList() }

    companion object {
        private const val PDF = "application/pdf"
        private const val HTML = "text/html"

        /** Larger PDF images are skipped. */
        private const val MOST_PDF_PICTURE_PIXELS = 25_000_000L

        /**
         * For example, "Text/HTML; charset=UTF-8" becomes "text/html".
         */
        private fun typeOf(contentType: String) =
            contentType.lowercase().substringBefore(';').trim()

        /** Whether a document of this content type can take part in a research. */
        fun readable(contentType: String): Boolean = typeOf(contentType).let {
            // Every text subtype counts, including text/html.
            it.startsWith("text/") ||
                it == PDF ||
                it == "application/json" ||
                it == "application/xml"
        }
    }
}
