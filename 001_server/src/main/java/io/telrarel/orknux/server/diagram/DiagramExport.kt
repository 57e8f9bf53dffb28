package io.telrarel.orknux.server.diagram

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FontStyle
import com.openhtmltopdf.outputdevice.helper.ExternalResourceControlPriority
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import com.openhtmltopdf.svgsupport.BatikSVGDrawer
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.plugin.SvgRenderer
import io.telrarel.orknux.server.plugin.SvgRenderer.Drawing
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.io.StringWriter
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import tools.jackson.databind.ObjectMapper

/**
 * Turns a diagram into a file: an SVG, a PNG at the tuned size or at a scale, a PDF, Mermaid text
 * or the JSON document. The PDF keeps the drawing as vectors with its links, and falls back to the
 * PNG on a page when that cannot be drawn.
 *
 * It knows nothing of the transport: it takes a [DiagramDrawing] and returns bytes.
 */
@Service
class DiagramExport(
    private val svgs: SvgRenderer,
    private val mapper: ObjectMapper,
    private val tuning: Tuning = Tuning.DEFAULTS,

    /** The images uploaded to a diagram, embedded into its pictures. Optional, like [web]. */
    private val images: DiagramImageRepository? = null,

    /** Where the held bytes are, read only to be written out again. */
    private val store: AttachmentStore? = null,

    /** Gives a picture placed by its address as data. Optional like the others. */
    private val web: DiagramWebPictures? = null,
    private val sources: DiagramSources? = null,
    private val diagrams: DiagramRepository? = null,
    private val workspaces: WorkspaceRepository? = null,
) {
    /** Draws the diagram as SVG. */
    private val pictures = DiagramSvg()

    /**
     * A shape's picture as data: its uploaded image, if that belongs to this diagram and is still
     * stored, or else its web image.
     */
    private fun embedded(diagramId: Long?): (DiagramShape) -> String? = { node ->
        when (val id = node.uploadedImage) {
            // A shape with no uploaded image uses its web image, which needs the optional web
            // pictures; without them it has none.
            null -> node.image?.let { web?.data(it) }
            else ->
                if (diagramId == null || images == null || store == null) {
                    null
                } else {
                    val held = images.findById(id).orElse(null)
                    // An uploaded image is embedded only when its record names this same diagram
                    // and its bytes are still in the store; otherwise the shape gets no picture
                    // rather than another diagram's image or an error.
                    if (held == null || held.diagramId != diagramId || !store.exists(held.location)) {
                        null
                    } else {
                        DiagramPictureData.of(held.contentType, store.open(held.location).use { it.readAllBytes() })
                    }
                }
        }
    }

    /**
     * The cached body of each shape's source, for shapes whose kind has one; nothing when the
     * diagram or its workspace cannot be found.
     */
    private fun read(drawing: DiagramDrawing, diagramId: Long?): (DiagramShape) -> String? {
        // Sources are read only when every collaborator and the diagram id are present; otherwise
        // every shape reads as having no source body.
        if (diagramId == null || sources == null || diagrams == null || workspaces == null) return { null }
        val shapes = drawing.nodes.mapNotNull { node ->
            val kind = DiagramSourceKind.of(node.kind)
            val source = node.source
            if (kind != null && source != null) kind to source else null
        }
        // No shape has both a known source kind and a source, so the repositories are not queried
        // at all.
        if (shapes.isEmpty()) return { null }
        val diagram = diagrams.findById(diagramId).orElse(null) ?: return { null }
        val workspace = workspaces.findById(diagram.workspaceId).orElse(null) ?: return { null }
        // Bodies are keyed by the kind and source pair, so shapes sharing the same source share
        // one cached body, fetched in a single call.
        val held = sources.cached(workspace, shapes).associate { (it.kind to it.source) to it.body }
        return { node -> DiagramSourceKind.of(node.kind)?.let { kind -> node.source?.let { held[kind to it] } } }
    }

    /**
     * The file [format] asks for. [scale] applies to a PNG only; a PDF that cannot be drawn as
     * vectors falls back to the PNG on a page.
     */
    fun export(
        drawing: DiagramDrawing,
        format: DiagramFormat,
        scale: Int? = null,
        diagramId: Long? = null,
        links: (String) -> String? = { null },
    ): Made = when (format) {
        DiagramFormat.SVG -> Made.Written(DiagramFile(format, pictures.drawing(drawing, read(drawing, diagramId), embedded(diagramId)).toByteArray()))

        DiagramFormat.PNG ->
            when (val drawn = if (scale == null) png(drawing, diagramId) else scaled(drawing, scale, diagramId)) {
                is Drawing.Drawn -> Made.Written(DiagramFile(format, drawn.png))
                is Drawing.Refused -> Made.Refused(drawn.reason)
            }

        DiagramFormat.PDF ->
            runCatching { Made.Written(DiagramFile(format, vectorPdf(drawing, diagramId, links))) }.getOrElse { cause ->
                LoggerFactory.getLogger(DiagramExport::class.java).warn("A diagram's PDF was drawn as a picture: {}", cause.message)
                when (val drawn = png(drawing, diagramId)) {
                    is Drawing.Drawn -> Made.Written(DiagramFile(format, pdf(drawn.png)))
                    is Drawing.Refused -> Made.Refused(drawn.reason)
                }
            }

        DiagramFormat.MERMAID -> Made.Written(DiagramFile(format, mermaid(drawing.visible()).toByteArray()))

        DiagramFormat.JSON -> Made.Written(DiagramFile(format, DiagramDocument(mapper).write(drawing).toByteArray()))
    }

    /** The picture at twice its natural width, capped by the tuned pixel limit. */
    fun png(drawing: DiagramDrawing, diagramId: Long? = null): Drawing {
        val svg = pictures.drawing(drawing, read(drawing, diagramId), embedded(diagramId))
        // The width is read from the first width="…" attribute of the SVG; if that is missing or
        // not a whole number, 400 is assumed, so the PNG is at most 800 pixels wide before the
        // tuned cap applies.
        val width = svg.substringAfter("width=\"").substringBefore('"').toIntOrNull() ?: 400
        return svgs.png(svg, minOf(width * 2, tuning.get(Tunable.DIAGRAM_PICTURE_PIXELS)))
    }

    /** The picture at [scale] times its natural width, kept within 1 to 4096 pixels. */
    fun scaled(drawing: DiagramDrawing, scale: Int, diagramId: Long? = null): Drawing {
        // Only scales 1 to 3 pass; anything else throws IllegalArgumentException before any
        // drawing is done.
        require(scale in SCALES) { "a scale is one of $SCALES" }
        val svg = pictures.drawing(drawing, read(drawing, diagramId), embedded(diagramId))
        // Same width parsing as png(): a missing or non-integer width falls back to 400, so at
        // scale 3 the picture is 1200 pixels; the result is clamped to 1..4096 whatever the SVG
        // claims.
        val width = svg.substringAfter("width=\"").substringBefore('"').toIntOrNull() ?: 400
        return svgs.png(svg, (width * scale).coerceIn(1, 4096))
    }

    /** A PDF drawn from the SVG, so its text stays text. */
    private fun vectorPdf(drawing: DiagramDrawing, diagramId: Long?, links: (String) -> String?): ByteArray =
        pdfOf(drawing, embedded(diagramId), links, read(drawing, diagramId))

    /** The drawing as a one-page PDF the size of its frame, with its shapes' links as clickable areas. */
    internal fun pdfOf(drawing: DiagramDrawing, drawn: (DiagramShape) -> String?, links: (String) -> String? = { null }, read: (DiagramShape) -> String? = { null }): ByteArray {
        val frame = pictures.frame(drawing)
        // The frame's numbers are truncated to whole pixels, so link areas and the page size can
        // sit up to a pixel off a fractional frame.
        val (x, y, w, h) = frame.map(Number::toInt)
        val (svg, labels) = lifted(pictures.drawing(drawing, read, drawn), x, y, w)
        // A shape whose link resolves to a target gets a clickable area over it.
        val areas = drawing.visible().nodes.mapNotNull { node ->
            node.link?.takeIf(String::isNotBlank)?.let(links)?.let { target ->
                """<a href="${xml(target)}" style="left:${node.x - x}px;top:${node.y - y}px;width:${node.w}px;height:${node.h}px"></a>"""
            }
        }
        val page = """<html xmlns="http://www.w3.org/1999/xhtml"><head><style>
            @page { size: ${w}px ${h}px; margin: 0 }
            body { margin: 0 }
            .frame { position: relative; width: ${w}px; height: ${h}px; overflow: hidden }
            .frame > svg { position: absolute; left: 0; top: 0 }
            .frame > div { position: absolute; width: ${2 * w}px; white-space: pre; line-height: 1.2; z-index: 1 }
            .frame > a { position: absolute; display: block }
            </style></head><body><div class="frame">$svg$labels${areas.joinToString("")}</div></body></html>"""
        return ByteArrayOutputStream().also { out ->
            // Only data: URIs are loaded, so the document reaches no files and no network.
            val builder = PdfRendererBuilder()
                .useFastMode()
                .useSVGDrawer(BatikSVGDrawer(BatikSVGDrawer.SvgScriptMode.SECURE, setOf("data")))
                .useExternalResourceAccessControl({ uri, _ -> uri.startsWith("data:", ignoreCase = true) }, ExternalResourceControlPriority.RUN_BEFORE_RESOLVING_URI)
            for (file in FONTS) {
                if (javaClass.getResource(FONT_PATH + file) == null) continue
                builder.useFont({ javaClass.getResourceAsStream(FONT_PATH + file) }, if ("Mono" in file) MONO else SANS,
                    if ("Bold" in file) 700 else 400, if ("Oblique" in file) FontStyle.ITALIC else FontStyle.NORMAL, true)
            }
            builder.withHtmlContent(page, null).toStream(out).run()
        }.toByteArray()
    }

    /**
     * The SVG without its text, and that text as HTML laid at the same places over it: Batik draws
     * SVG text as outlines, while the HTML is written as text in the fonts given to the PDF.
     */
    private fun lifted(svg: String, left: Int, top: Int, width: Int): Pair<String, String> {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        val document = factory.newDocumentBuilder().parse(InputSource(StringReader(svg)))
        val texts = document.getElementsByTagNameNS(SVG, "text").let { found -> (0 until found.length).map { found.item(it) as Element } }
        val labels = texts.joinToString("") { text ->
            val around = generateSequence<Node>(text) { it.parentNode }.filterIsInstance<Element>().toList()
            fun inherited(name: String) = around.map { it.getAttribute(name) }.firstOrNull(String::isNotEmpty)
            val size = inherited("font-size")?.toDoubleOrNull() ?: 16.0
            // The box is twice the frame wide and its text aligned to the anchor, so the anchor
            // sits where the SVG puts it; the baseline lies about 0.95 of the size below the top.
            val anchor = text.getAttribute("text-anchor")
            val at = text.getAttribute("x").toDouble() - left - when (anchor) { "middle" -> width; "end" -> 2 * width; else -> 0 }
            val high = text.getAttribute("y").toDouble() - top - 0.95 * size
            val align = when (anchor) { "middle" -> "center"; "end" -> "right"; else -> "left" }
            val family = if (inherited("font-family").orEmpty().contains("monospace")) MONO else SANS
            // A rotated card turns its text about the card's centre, as the SVG turns it.
            val turn = inherited("transform")?.let { ROTATE.find(it) }?.groupValues?.map { it.toDoubleOrNull() ?: 0.0 }
            val turned = turn?.let { (_, a, cx, cy) -> "transform: rotate(${a}deg); transform-origin: ${cx - left - at}px ${cy - top - high}px;" }.orEmpty()
            val runs = (0 until text.childNodes.length).map(text.childNodes::item).joinToString("") { run ->
                if (run !is Element) return@joinToString xml(run.textContent)
                val style = listOfNotNull(
                    run.getAttribute("font-weight").takeIf(String::isNotEmpty)?.let { "font-weight: $it" },
                    run.getAttribute("font-style").takeIf(String::isNotEmpty)?.let { "font-style: $it" },
                    run.getAttribute("text-decoration").takeIf(String::isNotEmpty)?.let { "text-decoration: $it" },
                    run.getAttribute("fill").takeIf(String::isNotEmpty)?.let { "color: $it" },
                ).joinToString("; ")
                "<span style=\"${xml(style)}\">${xml(run.textContent)}</span>"
            }
            text.parentNode.removeChild(text)
            "<div style=\"left: ${at}px; top: ${high}px; font-size: ${size}px; font-family: '$family'; text-align: $align; " +
                "color: ${xml(inherited("fill") ?: "#000")}; font-weight: ${xml(text.getAttribute("font-weight").ifEmpty { "400" })}; $turned\">$runs</div>"
        }
        val written = StringWriter()
        TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes") }
            .transform(DOMSource(document), StreamResult(written))
        return written.toString() to labels
    }

    /**
     * Escapes the ampersand first so the entities added by the later replacements are not escaped
     * again.
     */
    private fun xml(text: String): String =
        text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    /** The PNG as the one page of a PDF. */
    private fun pdf(png: ByteArray): ByteArray {
        val image = ImageIO.read(png.inputStream())
        return PDDocument().use { document ->
            // The page is the picture's own size in points, so the picture covers it at its own scale.
            val width = image.width * POINTS_PER_PIXEL
            val height = image.height * POINTS_PER_PIXEL
            val page = PDPage(PDRectangle(width, height))
            document.addPage(page)
            val drawn = LosslessFactory.createFromImage(document, image)
            PDPageContentStream(document, page).use { it.drawImage(drawn, 0f, 0f, width, height) }
            ByteArrayOutputStream().also(document::save).toByteArray()
        }
    }

    /** The drawing as a Mermaid `flowchart`: groups as subgraphs, links as edges. */
    fun mermaid(drawing: DiagramDrawing): String {
        // Prefixing each id with its index keeps ids distinct after sanitising; for example "a-b"
        // and "a_b" become n0_a_b and n1_a_b.
        val ids = drawing.nodes.mapIndexed { i, node -> node.id to "n${i}_${node.id.replace(Regex("[^A-Za-z0-9_]"), "_")}" }.toMap()
        return buildString {
            appendLine("flowchart LR")
            // Shapes are written inside their group's subgraph, recursively.
            fun place(parent: String?, indent: String) {
                // Starting from shapes with no parent, this reaches only shapes whose parent chain
                // ends at the top; a shape whose parent is missing is never written.
                drawing.nodes.filter { it.parent == parent }.forEach { node ->
                    if (node.kind == DiagramNodeKind.GROUP) {
                        appendLine("$indent" + "subgraph ${ids.getValue(node.id)}[${quoted(node.label.ifBlank { node.id })}]")
                        place(node.id, "$indent  ")
                        appendLine("$indent" + "end")
                    } else {
                        appendLine(indent + shape(ids, node))
                    }
                }
            }
            place(null, "  ")
            drawing.edges.forEach { edge ->
                val from = ids[edge.from] ?: return@forEach
                val to = ids[edge.to] ?: return@forEach
                val line = edge.line == DiagramLineStyle.SOLID
                // A solid edge with no end marker becomes "---", while a dotted one stays "-.-",
                // since Mermaid reads "--" alone as no edge.
                val head = when (edge.end) { DiagramEndStyle.NONE -> if (line) "-" else ""; DiagramEndStyle.CIRCLE -> "o"; else -> ">" }
                val tail = when (edge.start) { DiagramEndStyle.NONE -> ""; DiagramEndStyle.CIRCLE -> "o"; else -> "<" }
                // For example a solid edge with an arrow at both ends becomes "<-->", and a dotted
                // one with circles "o-.-o".
                val arrow = "$tail" + (if (line) "--" else "-.-") + "$head"
                val label = edge.label?.takeIf(String::isNotBlank)?.let { "|${quoted(DiagramStyledText.plain(it))}|" } ?: ""
                appendLine("  $from $arrow$label $to")
            }
        }
    }

    /** A label as Mermaid quotes one: the words in `"` so a `(` or a comma cannot break the syntax. */
    private fun quoted(words: String): String =
        "\"" + words.replace("\"", "#quot;").replace(Regex("""\s*\n\s*"""), "<br/>") + "\""

    private fun shape(ids: Map<String, String>, node: DiagramShape): String {
        val id = ids.getValue(node.id)
        // A shape without a label is named by its id.
        val label = quoted(DiagramStyledText.plain(node.label).ifBlank { node.id })
        return when (node.kind) {
            DiagramNodeKind.BOX -> "$id[$label]"
            DiagramNodeKind.ROUNDED -> "$id($label)"
            DiagramNodeKind.ELLIPSE -> "$id([$label])"
            DiagramNodeKind.DIAMOND -> "$id{$label}"
            DiagramNodeKind.NOTE -> "$id>$label]"
            DiagramNodeKind.GROUP -> "$id[$label]"
            DiagramNodeKind.DATABASE -> "$id[($label)]"
            DiagramNodeKind.HEXAGON -> "$id{{$label}}"
            DiagramNodeKind.PARALLELOGRAM -> "$id[/$label/]"
            DiagramNodeKind.TRAPEZOID -> "$id[\\$label/]"
            DiagramNodeKind.TRIANGLE -> "$id[/$label\\]"
            DiagramNodeKind.COMPONENT, DiagramNodeKind.DEVICE -> "$id[[$label]]"
            DiagramNodeKind.CLOUD -> "$id($label)"
            DiagramNodeKind.ACTOR, DiagramNodeKind.INTERFACE, DiagramNodeKind.BOUNDARY, DiagramNodeKind.CONTROL, DiagramNodeKind.ENTITY -> "$id(($label))"
            DiagramNodeKind.DOCUMENT, DiagramNodeKind.CLASS, DiagramNodeKind.PACKAGE -> "$id[$label]"
            DiagramNodeKind.SUBROUTINE, DiagramNodeKind.SERVER -> "$id[[$label]]"
            DiagramNodeKind.QUEUE, DiagramNodeKind.STORAGE -> "$id[($label)]"
            DiagramNodeKind.MANUAL_INPUT, DiagramNodeKind.DISPLAY -> "$id[/$label/]"
            DiagramNodeKind.DELAY, DiagramNodeKind.STAR, DiagramNodeKind.MOBILE, DiagramNodeKind.BROWSER -> "$id($label)"
            DiagramNodeKind.OCTAGON -> "$id{{$label}}"
            DiagramNodeKind.STEP, DiagramNodeKind.CALLOUT, DiagramNodeKind.OFF_PAGE -> "$id>$label]"
            DiagramNodeKind.DOCUMENTS, DiagramNodeKind.IMAGE -> "$id[$label]"
            DiagramNodeKind.LINK -> "$id($label)"
            DiagramNodeKind.CODE, DiagramNodeKind.JIRA ->
                "$id[${quoted(node.label.ifBlank { node.source ?: node.id })}]"
            DiagramNodeKind.TEXT -> "$id[$label]"
        }
    }

    /** What an export is: the bytes, or the reason these could not be made. */
    sealed interface Made {
        /**
         * A successful export carrying the file in the format that was asked for.
         */
        data class Written(val file: DiagramFile) : Made
        /**
         * The renderer declined to draw a PNG; the reason is passed on as given.
         */
        data class Refused(val reason: String) : Made
    }

    companion object {
        /** A point is three quarters of a pixel. */
        private const val POINTS_PER_PIXEL = 0.75f

        private const val SVG = "http://www.w3.org/2000/svg"
        private const val SANS = "DejaVu Sans"
        private const val MONO = "DejaVu Sans Mono"
        private val ROTATE = Regex("rotate\\(([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\)")

        /** The DejaVu fonts served with the jasperreports-fonts package, which the labels are written in. */
        private const val FONT_PATH = "/net/sf/jasperreports/fonts/dejavu/"
        private val FONTS = listOf(
            "DejaVuSans.ttf", "DejaVuSans-Bold.ttf", "DejaVuSans-Oblique.ttf", "DejaVuSans-BoldOblique.ttf",
            "DejaVuSansMono.ttf", "DejaVuSansMono-Bold.ttf",
        )

        /** The scales a PNG may be asked for. */
        val SCALES = 1..3
    }
}
