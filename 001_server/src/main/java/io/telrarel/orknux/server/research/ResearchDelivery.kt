package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.embedded.PageBlocks
import io.telrarel.orknux.server.embedded.PdfWriter
import io.telrarel.orknux.server.workflow.SavedArtifactRepository
import io.telrarel.orknux.server.workflow.SavedArtifacts
import java.util.Base64
import java.util.Locale
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Image
import org.commonmark.node.Node
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

/**
 * Turns the Research doer's finished report into a saved artifact, as a Markdown document or a PDF,
 * through [SavedArtifacts].
 */
@Component
class ResearchDelivery(
    private val saved: SavedArtifacts,
    private val pdf: PdfWriter,
    private val artifacts: SavedArtifactRepository,
    private val store: AttachmentStore,
) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Writes the finished report.
     *
     * [question] is what the user asked, which names a report nobody wrote a title for. The report's own
     * opening heading is used when there is one. [images] are the pictures the report may place.
     */
    fun deliver(
        workspaceId: Long,
        question: String,
        format: ResearchOutputFormat,
        report: String,
        images: List<ResearchImage> = emptyList(),
    ): Delivered {
        val title = titleOf(report, question)
        // Runs of whitespace, newlines included, collapse to one space before cutting to 400
        // characters, so the description stays a single line.
        val description = "Research: " + question.trim().replace(Regex("\\s+"), " ").take(MOST_DESCRIPTION)
        return when (val saving = when (format) {
            ResearchOutputFormat.DOCUMENT -> saved.save(
                workspaceId, SAVED_BY, fileName(title, "md"), description,
                placed(report, images, ::linkOf), base64 = false,
            )
            ResearchOutputFormat.PDF -> {
                // Numbers are assumed unique; with duplicates associateBy keeps the last image for
                // a name.
                val named = images.associateBy(::nameOf)
                val page = html(placed(report, images, ::nameOf), named.keys)
                // A name the page asks for that is not one of the report's pictures, or whose
                // bytes cannot be read, resolves to null.
                when (val laidOut = pdf.fromHtml(page, title) { name -> named[name]?.let(::picture) }) {
                    is PdfWriter.Written.Refused -> return Delivered.Refused("The report could not be laid out as a PDF: ${laidOut.reason}")
                    is PdfWriter.Written.Made -> saved.save(
                        workspaceId, SAVED_BY, fileName(title, "pdf"), description,
                        Base64.getEncoder().encodeToString(laidOut.pdf), base64 = true,
                    )
                }
            }
        }) {
            is SavedArtifacts.Saving.Refused -> Delivered.Refused("The report could not be saved as a file: ${saving.reason}")
            is SavedArtifacts.Saving.Saved -> Delivered.Saved(requireNotNull(saving.artifact.id), saving.artifact.name)
        }
    }

    /** The stored bytes of a report picture, or null when the artifact is gone or cannot be read. */
    private fun picture(image: ResearchImage): PageBlocks.Picture? {
        // A missing artifact returns null without logging; only a failed read is logged.
        val held = artifacts.findByIdOrNull(image.artifactId) ?: return null
        return runCatching {
            // The stream is closed even when reading it throws, and that failure is caught by
            // runCatching.
            val bytes = store.open(held.location).use { it.readBytes() }
            PageBlocks.Picture(bytes, image.contentType)
        }.onFailure {
            log.warn("Could not read research image {} for a PDF", image.artifactId, it)
        }.getOrNull()
    }

    /** What delivering produced: a saved file the reader can open, or the reason it could not. */
    sealed interface Delivered {
        /**
         * The id is required to be set by saving; a saved artifact without one throws rather than
         * returning.
         */
        data class Saved(val artifactId: Long, val fileName: String) : Delivered
        data class Refused(val reason: String) : Delivered
    }

    companion object {
        const val SAVED_BY = "Research"
        private const val MOST_DESCRIPTION = 400
        private const val MOST_FILE_NAME = 80

        // GitHub-flavoured tables, so a report's tables render as real tables.
        private val extensions = listOf(TablesExtension.create())
        /**
         * The parser and renderer are built once and shared by every call.
         */
        private val parser: Parser = Parser.builder().extensions(extensions).build()

        // Raw HTML is escaped and unsafe URLs are sanitised in the rendered page.
        private val renderer: HtmlRenderer = HtmlRenderer.builder().extensions(extensions).escapeHtml(true).sanitizeUrls(true).build()

        /** HTML for a Markdown report, with its tables as real tables and nothing executable in it. */
        fun html(markdown: String, pictures: Set<String> = emptySet()): String {
            val document = parser.parse(markdown)
            // Collect every image that does not point at one of the given pictures.
            val strangers = mutableListOf<Image>()
            document.accept(object : AbstractVisitor() {
                override fun visit(image: Image) {
                    // In a PDF every picture placed by the report is named after its number, so
                    // any other destination is an image the report brought itself.
                    if (image.destination !in pictures) strangers.add(image)
                    visitChildren(image)
                }
            })
            // Unwrap each of them, keeping its text in place, so no other <img> ships.
            strangers.forEach { image ->
                var child: Node? = image.firstChild
                // The next sibling is read before the move, because insertBefore detaches the
                // child from the image.
                while (child != null) {
                    val next = child.next
                    image.insertBefore(child)
                    child = next
                }
                image.unlink()
            }
            return renderer.render(document)
        }

        /** The name a picture goes by in the PDF page, resolved back to the image when the page is drawn. */
        fun nameOf(image: ResearchImage): String = "research-image-${image.number}"

        /** Where a verified picture sits in the app, for anything that would rather point at it. */
        fun linkOf(image: ResearchImage): String = "/api/artifacts/${image.artifactId}"

        /**
         * Puts the agreed pictures into the report.
         *
         * A report names a picture as `image:N`; each one whose number is among [images] is replaced by
         * that picture at [address], captioned and credited to where it came from. Any other picture
         * keeps only its words.
         */
        fun placed(report: String, images: List<ResearchImage>, address: (ResearchImage) -> String): String {
            val byNumber = images.associateBy { it.number }
            return PICTURE.replace(report) { match ->
                val number = PLACEHOLDER.matchEntire(match.groupValues[2])?.groupValues?.get(1)?.toIntOrNull()
                val image = number?.let(byNumber::get)
                // An unknown or unnumbered picture is replaced by its alt text alone, so a report
                // can only show pictures it was given.
                if (image == null) match.groupValues[1]
                else buildString {
                    // The trailing backslash is a Markdown hard line break, so the italic caption
                    // starts on the next line under the picture.
                    append("![").append(escaped(image.caption)).append("](").append(address(image)).append(")\\\n")
                    // The caption is also written out below the picture, escaped like the alt text.
                    append('*').append(escaped("Image ${image.number}: ${image.caption}")).append('*')
                    // Credit the page the picture came from, or failing that the picture's own address.
                    val from = image.page?.takeIf(::linkable)
                        ?: image.url.takeIf(::linkable)
                    if (from != null) {
                        // When the address has no readable host, the credit is labelled "source"
                        // instead.
                        append(" (").append('[').append(escaped(ResearchPipeline.hostOf(from) ?: "source"))
                            // Angle-bracketed, so parentheses in the address don't end the link.
                            .append("](<").append(from).append(">))")
                    }
                }
            }
        }

        /** The image numbers the report's pictures refer to. */
        fun numbersIn(report: String): Set<Int> =
            PICTURE.findAll(report).mapNotNull { PLACEHOLDER.matchEntire(it.groupValues[2])?.groupValues?.get(1)?.toIntOrNull() }.toSet()

        /**
         * Whether a word is a plain web address or an artifact link, with no whitespace or angle bracket
         * that could split it into the link and something after it.
         */
        private fun linkable(url: String): Boolean =
            (url.startsWith("https://") || url.startsWith("http://") || url.startsWith("/api/artifacts/")) &&
                url.none { it.isWhitespace() || it == '<' || it == '>' }

        /**
         * Words, for a sentence rather than an address: Markdown punctuation is backslash-escaped and
         * line breaks become spaces.
         */
        private fun escaped(words: String): String = buildString {
            words.forEach { c ->
                if (c in MARKUP) append('\\')
                append(
                    when (c) {
                        '\n', '\r' -> ' '
                        else -> c
                    }
                )
            }
        }

        // Characters escaped with a backslash so a caption comes back out as plain words.
        private const val MARKUP = "\\`*_{}[]()<>#+-.!|~&"
        /**
         * Group 1 is the alt text, which may hold backslash escapes but no newline; group 2 is the
         * destination, with an optional angle bracket and an optional quoted title after it.
         */
        private val PICTURE = Regex("""!\[((?:[^\]\\\n]|\\.)*)]\(\s*<?([^\s)>]*)>?(?:\s+(?:"[^"]*"|'[^']*'))?\s*\)""")
        private val PLACEHOLDER = Regex("""image:(\d+)""", RegexOption.IGNORE_CASE)

        /** The report's first `# ` heading, or else the first line of the question. */
        fun titleOf(report: String, question: String): String {
            val heading = report.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("# ") }
                ?.removePrefix("# ")?.trim()
            // A bare "# " heading trims to empty and falls through to the question, whose first
            // line becomes the title; a blank question gives an empty title.
            return heading?.takeIf { it.isNotEmpty() }
                ?: question.trim().lineSequence().first()
        }

        /** A lowercase, hyphenated file name from the title, falling back to `research`. */
        fun fileName(title: String, extension: String): String {
            // Every run of characters that is not a letter or digit becomes one hyphen, e.g.
            // "What's new in Q3?" gives "what-s-new-in-q3".
            val stem = title.lowercase(Locale.ROOT)
                .replace(Regex("""[^\p{L}\p{N}]+"""), "-")
                .trim('-')
                .take(MOST_FILE_NAME)
                .trim('-')
            // A title with no letters or digits, or an empty one, is saved as "research" with the
            // extension.
            return "${stem.ifEmpty { "research" }}.$extension"
        }
    }
}
