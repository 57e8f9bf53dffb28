/*
 * Converts a JSON document tree, whose nodes carry "type", "attrs", "content" and "marks", into
 * the bytes of an ODT text file. write creates a new text document, removes its starting
 * paragraphs and applies the page size and margins to every page layout. It then hands the
 * top-level content to a Writer, which walks block nodes recursively and passes inline runs to
 * inline and raw strings to text. The Writer caches automatic styles by key, so each distinct
 * style is created once per document, and its counters give tables and pictures unique names.
 * Pictures are inserted into the package, the title is set if possible, and the document is saved
 * to a byte array.
 */
package io.telrarel.orknux.server.design

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.min
import org.odftoolkit.odfdom.doc.OdfTextDocument
import org.odftoolkit.odfdom.dom.OdfContentDom
import org.odftoolkit.odfdom.dom.element.draw.DrawFrameElement
import org.odftoolkit.odfdom.dom.element.draw.DrawImageElement
import org.odftoolkit.odfdom.dom.element.style.StyleListLevelPropertiesElement
import org.odftoolkit.odfdom.dom.element.table.TableCoveredTableCellElement
import org.odftoolkit.odfdom.dom.element.table.TableTableCellElement
import org.odftoolkit.odfdom.dom.element.table.TableTableColumnElement
import org.odftoolkit.odfdom.dom.element.table.TableTableElement
import org.odftoolkit.odfdom.dom.element.table.TableTableRowElement
import org.odftoolkit.odfdom.dom.element.text.TextAElement
import org.odftoolkit.odfdom.dom.element.text.TextHElement
import org.odftoolkit.odfdom.dom.element.text.TextLineBreakElement
import org.odftoolkit.odfdom.dom.element.text.TextListElement
import org.odftoolkit.odfdom.dom.element.text.TextListItemElement
import org.odftoolkit.odfdom.dom.element.text.TextListLevelStyleBulletElement
import org.odftoolkit.odfdom.dom.element.text.TextListLevelStyleNumberElement
import org.odftoolkit.odfdom.dom.element.text.TextPElement
import org.odftoolkit.odfdom.dom.element.text.TextSElement
import org.odftoolkit.odfdom.dom.element.text.TextSpanElement
import org.odftoolkit.odfdom.dom.element.text.TextTabElement
import org.odftoolkit.odfdom.dom.style.OdfStyleFamily
import org.odftoolkit.odfdom.dom.style.props.OdfParagraphProperties
import org.odftoolkit.odfdom.dom.style.props.OdfTextProperties
import org.odftoolkit.odfdom.incubator.doc.office.OdfOfficeAutomaticStyles
import org.odftoolkit.odfdom.incubator.doc.style.OdfStyle
import org.odftoolkit.odfdom.incubator.meta.OdfOfficeMeta
import org.odftoolkit.odfdom.pkg.OdfElement
import org.odftoolkit.odfdom.pkg.OdfFileDom
import org.w3c.dom.Element
import tools.jackson.databind.JsonNode

/** Writes a design document as an ODT text document. */
class DocumentOdt {
    /**
     * A new Writer is built for each write call, so its style caches and counters are scoped to a
     * single document.
     */
    private class Writer(
        private val odt: OdfTextDocument,
        private val dom: OdfContentDom,
        private val styles: OdfOfficeAutomaticStyles,
        private val size: DocumentPage,
        private val picture: (String) -> DocumentExports.Picture?,
    ) {
        /**
         * Keyed by the set of mark kinds, with colours stored as "color:"-prefixed entries, so the
         * same combination reuses one style whatever the order of the marks.
         */
        private val textStyles = LinkedHashMap<Set<String>, String>()
        /**
         * Keyed by fixed names such as "h2", "quote" or "th".
         */
        private val paragraphStyles = LinkedHashMap<String, String>()
        /**
         * Each list style is created when the first list of that kind appears; every later list of
         * that kind shares the same name.
         */
        private var bullets: String? = null
        private var numbers: String? = null
        /**
         * Pre-incremented before use, so the first table is "Table1" and the first picture is
         * picture1 and Picture1.
         */
        private var tables = 0
        private var pictures = 0
        /**
         * Maps a code-run colour string to its own text style, kept apart from the mark-set cache.
         */
        private val colours = LinkedHashMap<String, String>()

        /**
         * The inherited style reaches only plain paragraphs and list contents; headings, code,
         * rules and images pick their own styles.
         */
        fun blocks(
            list: JsonNode,
            parent: OdfElement,
            style: String?,
        ) {
            for (at in 0 until list.size()) block(list.get(at), parent, style)
        }

        private fun block(
            node: JsonNode,
            parent: OdfElement,
            style: String?,
        ) {
            // A missing or unknown type reads as "" and falls to the else branch, so any such node
            // becomes a paragraph with the inherited style, filled from its "content".
            when (node.path("type").asText("")) {
                "horizontalRule" -> paragraph(parent, rule())
                "pageBreak" -> paragraph(parent, pageBreak())
                "blockquote" -> blocks(node.path("content"), parent, quote())
                "codeBlock" -> {
                    // Child "text" values are joined with no separator, so the code's own newlines
                    // become line breaks when passed through text.
                    val source = node.path("content").let { list -> (0 until list.size()).joinToString("") { list.get(it).path("text").asText("") } }
                    val into = paragraph(parent, code())
                    // Runs without a colour go straight into the paragraph; a coloured run is
                    // wrapped in a span that uses the cached colour style.
                    for (run in DocumentCode.runs(source, node.path("attrs").path("language").asText(""))) {
                        if (run.colour == null) text(into, run.text) else {
                            val span = dom.newOdfElement(TextSpanElement::class.java)
                            span.setTextStyleNameAttribute(colour(run.colour))
                            into.appendChild(span)
                            text(span, run.text)
                        }
                    }
                }
                "heading" -> {
                    // The level defaults to 1 and is clamped to 1..6, which keeps
                    // HEADING_POINTS[level - 1] in range; a level of 9 becomes 6 and is set at
                    // 11pt.
                    val level = node.path("attrs").path("level").asInt(1).coerceIn(1, 6)
                    val h = dom.newOdfElement(TextHElement::class.java)
                    h.setTextOutlineLevelAttribute(level)
                    h.setTextStyleNameAttribute(heading(level))
                    parent.appendChild(h)
                    inline(node.path("content"), h)
                }
                "bulletList", "orderedList" -> list(node, parent, style)
                "image" -> image(node.path("attrs"), parent)
                "table" -> table(node, parent)
                else -> {
                    val it = paragraph(parent, style)
                    inline(node.path("content"), it)
                }
            }
        }

        private fun paragraph(
            parent: OdfElement,
            style: String?,
        ): TextPElement {
            val p = dom.newOdfElement(TextPElement::class.java)
            if (style != null) p.setTextStyleNameAttribute(style)
            parent.appendChild(p)
            return p
        }

        /**
         * Items can hold further lists, which nest as a text:list inside a list item; the shared
         * list style defines LIST_LEVELS indent levels for this.
         */
        private fun list(
            node: JsonNode,
            parent: OdfElement,
            style: String?,
        ) {
            val list = dom.newOdfElement(TextListElement::class.java)
            list.setTextStyleNameAttribute(if (node.path("type").asText("") == "orderedList") numbered() else bulleted())
            parent.appendChild(list)
            val items = node.path("content")
            val start = node.path("attrs").path("start").asInt(1)
            for (at in 0 until items.size()) {
                val item = dom.newOdfElement(TextListItemElement::class.java)
                // Only the first item gets a start value, and only when start exceeds 1. With
                // start 3 the items are numbered 3, 4, 5.
                if (at == 0 && start > 1) item.setTextStartValueAttribute(start)
                list.appendChild(item)
                blocks(items.get(at).path("content"), item, style)
            }
        }

        // Columns are measured once, and a cell's colspan never lets it overrun the row.
        private fun table(
            node: JsonNode,
            parent: OdfElement,
        ) {
            val rows = node.path("content")
            if (rows.size() == 0) return
            // The column count is the largest sum of colspans across the rows, with each colspan
            // at least 1. Rows with colspans [2,1] and [1] give 3 columns. A table whose rows are
            // all empty still gets 1 column.
            val columns = (0 until rows.size()).maxOf { row -> (0 until rows.get(row).path("content").size()).sumOf { rows.get(row).path("content").get(it).path("attrs").path("colspan").asInt(1).coerceAtLeast(1) } }.coerceAtLeast(1)
            val table = dom.newOdfElement(TableTableElement::class.java)
            table.setTableNameAttribute("Table${++tables}")
            parent.appendChild(table)
            // A single column element repeated columns times declares every column.
            val column = dom.newOdfElement(TableTableColumnElement::class.java)
            column.setTableNumberColumnsRepeatedAttribute(columns)
            table.appendChild(column)
            for (r in 0 until rows.size()) {
                val row = dom.newOdfElement(TableTableRowElement::class.java)
                table.appendChild(row)
                val cells = rows.get(r).path("content")
                var used = 0
                for (c in 0 until cells.size()) {
                    val one = cells.get(c)
                    // The loop breaks once used reaches columns, so here used < columns and the
                    // range is never empty. With 3 columns and 2 used, a colspan of 4 shrinks to
                    // 1.
                    val span = one.path("attrs").path("colspan").asInt(1).coerceIn(1, columns - used)
                    val cell = dom.newOdfElement(TableTableCellElement::class.java)
                    cell.setAttributeNS(OFFICE, "office:value-type", "string")
                    if (span > 1) cell.setTableNumberColumnsSpannedAttribute(span)
                    row.appendChild(cell)
                    // Header cells pass the bold "th" style down to their plain paragraphs; other
                    // cells pass none.
                    blocks(one.path("content"), cell, if (one.path("type").asText("") == "tableHeader") tableHeading() else null)
                    // A cell with no written content still gets an empty paragraph.
                    if (!cell.hasChildNodes()) paragraph(cell, null)
                    // Each spanned position after the first gets a covered cell, so every cell
                    // position in the row has an element.
                    repeat(span - 1) { row.appendChild(dom.newOdfElement(TableCoveredTableCellElement::class.java)) }
                    used += span
                    if (used >= columns) break
                }
                // Short rows are padded with empty cells until they reach the full column count.
                while (used < columns) {
                    val cell = dom.newOdfElement(TableTableCellElement::class.java)
                    row.appendChild(cell)
                    paragraph(cell, null)
                    used++
                }
            }
        }

        private fun image(
            attrs: JsonNode,
            parent: OdfElement,
        ) {
            // If the lookup by "artifact" returns null, the image is skipped and nothing is
            // written, not even its caption.
            val found = picture(attrs.path("artifact").asText("")) ?: return
            // Unknown content types get the "img" extension, but the bytes are still stored under
            // their own content type.
            val extension = when (found.contentType) {
                "image/png" -> "png"
                "image/jpeg" -> "jpg"
                "image/gif" -> "gif"
                "image/webp" -> "webp"
                else -> "img"
            }
            val path = "Pictures/picture${++pictures}.$extension"
            odt.getPackage().insert(found.bytes, path, found.contentType)
            // If the decode throws or returns null, read is null. The width then falls back to the
            // text width and the height to three quarters of the width.
            val read = runCatching { ImageIO.read(ByteArrayInputStream(found.bytes)) }.getOrNull()
            val textWidth = size.widthMm - 2 * size.marginMm
            // The decoded pixel width is divided by PIXELS_PER_MM to give millimetres.
            val natural = read?.width?.div(PIXELS_PER_MM) ?: textWidth
            // "width" is a percentage of the text width, honoured only between 5 and 100.
            val percent = attrs.path("width").asInt(0).takeIf { it in 5..100 }
            // A 210 mm page with 20 mm margins has a 170 mm text width, so a width of 50 gives 85
            // mm. Without a valid percent, the natural width is capped at the text width.
            val widthMm = percent?.let { textWidth * it / 100.0 } ?: min(natural, textWidth)
            // The height keeps the image's aspect ratio: 85 mm wide at 800x600 pixels gives 63.75
            // mm. coerceAtLeast(1) prevents a division by zero.
            val heightMm = read?.let { widthMm * it.height / it.width.coerceAtLeast(1) } ?: widthMm * 3 / 4
            // The frame is anchored as a character inside a centred paragraph, so the picture
            // flows with the text.
            val p = paragraph(parent, centred())
            val frame = dom.newOdfElement(DrawFrameElement::class.java)
            frame.setAttributeNS(TEXT, "text:anchor-type", "as-char")
            frame.setSvgWidthAttribute(mm(widthMm))
            frame.setSvgHeightAttribute(mm(heightMm))
            frame.setAttributeNS(DRAW, "draw:name", "Picture$pictures")
            p.appendChild(frame)
            val image = dom.newOdfElement(DrawImageElement::class.java)
            image.setXlinkHrefAttribute(path)
            image.setXlinkTypeAttribute("simple")
            image.setXlinkShowAttribute("embed")
            image.setXlinkActuateAttribute("onLoad")
            frame.appendChild(image)
            // A non-empty caption becomes its own paragraph directly after the image paragraph.
            attrs.path("caption").asText("").takeIf(String::isNotEmpty)?.let { text(paragraph(parent, caption()), it) }
        }

        /**
         * Inline nodes of any other type are skipped, because the when has no else branch.
         */
        private fun inline(
            list: JsonNode,
            into: OdfElement,
        ) {
            for (at in 0 until list.size()) {
                val node = list.get(at)
                when (node.path("type").asText("")) {
                    "hardBreak" -> into.appendChild(dom.newOdfElement(TextLineBreakElement::class.java))
                    // Document links are written as their name only.
                    "documentLink" -> text(into, node.path("attrs").path("name").asText(""))
                    "text" -> {
                        val marks = node.path("marks")
                        // Each mark contributes its type name. A textStyle mark becomes a "color:"
                        // entry only when DocumentContent.colour returns a value; otherwise it is
                        // dropped.
                        val kinds =
                            (0 until marks.size()).mapNotNull { mark ->
                                val one = marks.get(mark)
                                when (val type = one.path("type").asText("")) {
                                    "textStyle" -> one.path("attrs").path("color").asText("").let { DocumentContent.colour(it) }?.let { "$COLOUR$it" }
                                    else -> type
                                }
                            }.toSet()
                        // Only the first link mark is used. A link mark without an href gives an
                        // empty string and still produces a text:a element.
                        val linkMark =
                            (0 until marks.size())
                                .map { marks.get(it) }
                                .firstOrNull { it.path("type").asText("") == "link" }
                        val href = linkMark?.path("attrs")?.path("href")?.asText("")
                        val target =
                            if (href == null) {
                                into
                            } else {
                                dom.newOdfElement(TextAElement::class.java).also {
                                    it.setXlinkHrefAttribute(href)
                                    it.setXlinkTypeAttribute("simple")
                                    into.appendChild(it)
                                }
                            }
                        // "link" is removed before styling. If no other kinds remain, the text
                        // goes straight into the link or the parent; otherwise a styled span is
                        // nested inside it.
                        val styled = kinds - "link"
                        val scope =
                            if (styled.isEmpty()) {
                                target
                            } else {
                                dom.newOdfElement(TextSpanElement::class.java).also {
                                    it.setTextStyleNameAttribute(textStyle(styled))
                                    target.appendChild(it)
                                }
                            }
                        text(scope, node.path("text").asText(""))
                    }
                }
            }
        }

        // "\n" becomes a line break, a tab a tab, and a run of spaces a text:s element.
        private fun text(
            into: OdfElement,
            words: String,
        ) {
            // Ordinary characters gather in run, and flush writes them as one text node before any
            // element, which keeps the document order.
            val run = StringBuilder()

            fun flush() {
                if (run.isNotEmpty()) into.appendChild(dom.createTextNode(run.toString()))
                run.setLength(0)
            }
            var at = 0
            while (at < words.length) {
                when (val c = words[at]) {
                    '\n' -> {
                        flush()
                        into.appendChild(dom.newOdfElement(TextLineBreakElement::class.java))
                    }
                    '\t' -> {
                        flush()
                        into.appendChild(dom.newOdfElement(TextTabElement::class.java))
                    }
                    ' ' if at + 1 < words.length && words[at + 1] == ' ' -> {
                        var spaces = 0
                        while (at < words.length && words[at] == ' ') {
                            spaces++
                            at++
                        }
                        run.append(' ')
                        flush()
                        val s = dom.newOdfElement(TextSElement::class.java)
                        s.setAttributeNS(TEXT, "text:c", (spaces - 1).toString())
                        into.appendChild(s)
                        continue
                    }
                    else -> run.append(c)
                }
                at++
            }
            flush()
        }

        /**
         * The colour string serves as both the cache key and the Color property value.
         */
        private fun colour(hex: String): String = colours.getOrPut(hex) { styles.newStyle(OdfStyleFamily.Text).also { it.setProperty(OdfTextProperties.Color, hex) }.styleNameAttribute }

        /**
         * Known kinds map to font weight, style, underline, strike-through, monospace font, colour
         * and a background; a set holding several kinds combines them in one style.
         */
        private fun textStyle(kinds: Set<String>): String =
            textStyles.getOrPut(kinds) {
                styles.newStyle(OdfStyleFamily.Text).also { style ->
                    if ("bold" in kinds) style.setProperty(OdfTextProperties.FontWeight, "bold")
                    if ("italic" in kinds) style.setProperty(OdfTextProperties.FontStyle, "italic")
                    if ("underline" in kinds) {
                        style.setProperty(OdfTextProperties.TextUnderlineStyle, "solid")
                        style.setProperty(OdfTextProperties.TextUnderlineWidth, "auto")
                        style.setProperty(OdfTextProperties.TextUnderlineColor, "font-color")
                    }
                    if ("strike" in kinds) style.setProperty(OdfTextProperties.TextLineThroughStyle, "solid")
                    if ("code" in kinds) style.setProperty(OdfTextProperties.FontFamily, "monospace")
                    // Only the first colour entry in the set's order is applied.
                    kinds.firstOrNull { it.startsWith(COLOUR) }?.let { style.setProperty(OdfTextProperties.Color, it.removePrefix(COLOUR)) }
                    if ("note" in kinds) style.setProperty(OdfTextProperties.BackgroundColor, "#fde68a")
                }.styleNameAttribute
            }

        /**
         * The setter runs only the first time a key is seen and later calls return the cached
         * name, so each key must always be paired with the same settings.
         */
        private fun paragraphStyle(
            key: String,
            set: (OdfStyle) -> Unit,
        ): String =
            paragraphStyles.getOrPut(key) {
                val style = styles.newStyle(OdfStyleFamily.Paragraph)
                set(style)
                style.styleNameAttribute
            }

        /**
         * level must be in 1..6; block clamps it before calling.
         */
        private fun heading(level: Int): String =
            paragraphStyle("h$level") { style ->
                style.setProperty(OdfTextProperties.FontSize, HEADING_POINTS[level - 1])
                style.setProperty(OdfTextProperties.FontWeight, "bold")
                style.setProperty(OdfParagraphProperties.MarginTop, "0.35cm")
                style.setProperty(OdfParagraphProperties.MarginBottom, "0.2cm")
            }

        private fun quote() =
            paragraphStyle("quote") {
                it.setProperty(OdfParagraphProperties.MarginLeft, "1cm")
                it.setProperty(OdfTextProperties.FontStyle, "italic")
            }

        private fun code() =
            paragraphStyle("code") {
                it.setProperty(OdfTextProperties.FontFamily, "monospace")
                it.setProperty(OdfParagraphProperties.MarginBottom, "0.2cm")
            }

        private fun rule() = paragraphStyle("rule") { it.setProperty(OdfParagraphProperties.BorderBottom, "0.5pt solid #b9b9b9") }

        private fun pageBreak() = paragraphStyle("break") { it.setProperty(OdfParagraphProperties.BreakAfter, "page") }

        private fun centred() = paragraphStyle("centred") { it.setProperty(OdfParagraphProperties.TextAlign, "center") }

        private fun caption() =
            paragraphStyle("caption") {
                it.setProperty(OdfParagraphProperties.TextAlign, "center")
                it.setProperty(OdfTextProperties.FontSize, "9pt")
                it.setProperty(OdfTextProperties.FontStyle, "italic")
            }

        private fun tableHeading() = paragraphStyle("th") { it.setProperty(OdfTextProperties.FontWeight, "bold") }

        private fun bulleted() = bullets ?: listStyle(false).also { bullets = it }

        private fun numbered() = numbers ?: listStyle(true).also { numbers = it }

        /**
         * Every level from 1 to LIST_LEVELS gets a marker. Bullets alternate between filled and
         * hollow by odd and even level, and numbers use the "1" format with a "." suffix.
         */
        private fun listStyle(numbered: Boolean): String {
            val style = styles.newListStyle()
            for (level in 1..LIST_LEVELS) {
                val marker =
                    if (numbered) {
                        style.getOrCreateListLevel(level, TextListLevelStyleNumberElement::class.java).also {
                            it.setAttributeNS(STYLE, "style:num-format", "1")
                            it.setAttributeNS(STYLE, "style:num-suffix", ".")
                        }
                    } else {
                        style.getOrCreateListLevel(level, TextListLevelStyleBulletElement::class.java).also {
                            it.setAttributeNS(TEXT, "text:bullet-char", if (level % 2 == 1) "•" else "◦")
                        }
                    }
                val properties = dom.newOdfElement(StyleListLevelPropertiesElement::class.java)
                // The indent grows by 0.6cm per level: level 1 gets 0.30cm and level 3 gets
                // 1.50cm. Locale.ROOT keeps the decimal point fixed.
                properties.setAttributeNS(TEXT, "text:space-before", "%.2fcm".format(Locale.ROOT, (level - 1) * 0.6 + 0.3))
                properties.setAttributeNS(TEXT, "text:min-label-width", "0.6cm")
                marker.appendChild(properties)
            }
            return style.styleNameAttribute
        }
    }

    /**
     * Only the top-level "content" array of doc is written. The document is closed in finally,
     * even when writing or saving throws.
     */
    fun write(
        doc: JsonNode,
        size: DocumentPage,
        title: String,
        picture: (String) -> DocumentExports.Picture?,
    ): ByteArray {
        val odt = OdfTextDocument.newTextDocument()
        try {
            val content = odt.getContentDom()
            val root = odt.getContentRoot()
            // Iterating backwards lets children be removed without shifting the indices of nodes
            // not yet visited; only paragraph elements are removed.
            for (at in root.childNodes.length - 1 downTo 0) {
                root.childNodes.item(at).takeIf { it is TextPElement }?.let { root.removeChild(it) }
            }
            pageSize(odt, size)
            val writer = Writer(odt, content, content.orCreateAutomaticStyles, size, picture)
            writer.blocks(doc.path("content"), root, null)
            // Setting the title is best effort: any failure is swallowed and the file is still
            // saved.
            runCatching { OdfOfficeMeta(odt.getMetaDom() as OdfFileDom).setTitle(title) }
            val stream = ByteArrayOutputStream()
            odt.save(stream)
            return stream.toByteArray()
        } finally {
            odt.close()
        }
    }

    /**
     * Every page-layout-properties element in the styles DOM gets the same size and four equal
     * margins. Landscape is chosen only when the width strictly exceeds the height, so a square
     * page is portrait.
     */
    private fun pageSize(
        odt: OdfTextDocument,
        size: DocumentPage,
    ) {
        val layouts = odt.getStylesDom().getElementsByTagNameNS(STYLE, "page-layout-properties")
        for (at in 0 until layouts.length) {
            val layout = layouts.item(at) as Element
            layout.setAttributeNS(FO, "fo:page-width", mm(size.widthMm))
            layout.setAttributeNS(FO, "fo:page-height", mm(size.heightMm))
            for (it in listOf("top", "bottom", "left", "right")) layout.setAttributeNS(FO, "fo:margin-$it", mm(size.marginMm))
            layout.setAttributeNS(STYLE, "style:print-orientation", if (size.widthMm > size.heightMm) "landscape" else "portrait")
        }
    }

    private companion object {
        const val TEXT = "urn:oasis:names:tc:opendocument:xmlns:text:1.0"
        const val STYLE = "urn:oasis:names:tc:opendocument:xmlns:style:1.0"
        const val FO = "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0"
        const val DRAW = "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0"
        const val OFFICE = "urn:oasis:names:tc:opendocument:xmlns:office:1.0"
        const val PIXELS_PER_MM = 3.7795275590551185
        const val LIST_LEVELS = 6
        /**
         * This prefix separates colour entries from mark names within a text-style key set.
         */
        const val COLOUR = "color:"
        /**
         * Indexed by heading level minus one.
         */
        val HEADING_POINTS = listOf("20pt", "16pt", "14pt", "12pt", "11pt", "11pt")

        /**
         * Formats to two decimals with Locale.ROOT, so the output always uses a dot whatever the
         * default locale.
         */
        fun mm(value: Double) = "%.2fmm".format(Locale.ROOT, value)
    }
}
