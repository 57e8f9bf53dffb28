/*
 * Converts the bytes of an .odt into the document tree that DocumentNodes builds. read loads the
 * package and gathers the named styles from both the content and styles DOMs into Styles. Walker
 * then walks the body: block elements such as headings, paragraphs, lists, tables, frames and
 * sections go into a DocumentNodes.Flow, and inline text carries the marks gathered on the way
 * down. Styles resolves properties up each parent chain to decide marks, code, page breaks and
 * list numbering. Package pictures go to the keep callback, whose returned string becomes the
 * image node's reference.
 */
package io.telrarel.orknux.server.design

import java.io.ByteArrayInputStream
import org.odftoolkit.odfdom.doc.OdfTextDocument
import org.odftoolkit.odfdom.dom.OdfContentOrStylesDomBase
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Reads an OpenDocument Text (.odt) file into the [DocumentNodes] document tree.
 *
 * An .odt is a zip: the text lives in "content.xml", the named styles in
 * "content.xml" and "styles.xml", and the pictures inside the package.
 */
class DocumentOdtReader(mapper: ObjectMapper) {
    /**
     * Shared by the inner Walker, which builds every heading, paragraph, list, table and image
     * node through it.
     */
    private val nodes = DocumentNodes(mapper)

    /**
     * keep gets a picture's bytes and a name and returns the reference stored on the image node,
     * or null to drop the picture; the package is closed in the finally block even when walking
     * throws.
     */
    fun read(bytes: ByteArray, keep: (ByteArray, String) -> String?): ObjectNode {
        val odt = OdfTextDocument.loadDocument(ByteArrayInputStream(bytes))
        return try {
            val styles = Styles(listOf<OdfContentOrStylesDomBase>(odt.contentDom, odt.stylesDom))
            Walker(odt, styles, keep).blocks(odt.contentRoot).let { nodes.doc(it) }
        } finally {
            odt.close()
        }
    }

    /** What the named styles say — from content.xml and styles.xml both. */
    private class Styles(doms: List<Document>) {
        /**
         * Style elements by style:name; a name found in the later DOM, styles.xml, replaces the
         * one from content.xml.
         */
        private val styles = linkedMapOf<String, Element>()
        /**
         * List style name to whether its first level is numbered, read by ordered().
         */
        private val lists = linkedMapOf<String, Boolean>()

        init {
            for (dom in doms) {
                for (s in elements(dom.getElementsByTagNameNS(STYLE, "style"))) {
                    styles[s.getAttributeNS(STYLE, "name")] = s
                }
                // A numbered list and a bulleted one are decided by the style's
                // first level — list-level-style-number, or not.
                for (l in elements(dom.getElementsByTagNameNS(TEXT, "list-style"))) {
                    val first = children(l).firstOrNull()
                    lists[l.getAttributeNS(STYLE, "name")] = first?.localName == "list-level-style-number"
                }
            }
        }

        /** A text property, walking up the style's parent chain. */
        fun property(name: String?, ns: String, property: String, depth: Int = 0): String? {
            // The depth limit stops the parent walk after eleven lookups, so a chain of styles
            // that loops back on itself still ends.
            if (name.isNullOrEmpty() || depth > 10) return null
            val style = styles[name] ?: return null
            for (props in children(style)) {
                if (props.localName == "text-properties" || props.localName == "paragraph-properties") {
                    // The first non-empty value wins, so a style's own setting shadows anything on
                    // its parents.
                    props.getAttributeNS(ns, property).takeIf { it.isNotEmpty() }?.let { return it }
                }
            }
            return property(style.getAttributeNS(STYLE, "parent-style-name").takeIf { it.isNotEmpty() }, ns, property, depth + 1)
        }

        fun marks(name: String?): List<ImportMark> {
            if (name.isNullOrEmpty()) return emptyList()
            val marks = mutableListOf<ImportMark>()
            val weight = property(name, FO, "font-weight")
            // A weight counts as bold when it is the keyword or a number of at least 600; "700"
            // qualifies, while "normal" parses to null, becomes 0 and does not.
            if (weight == "bold" || (weight?.toIntOrNull() ?: 0) >= 600) marks += ImportMark("bold")
            if (property(name, FO, "font-style") == "italic") marks += ImportMark("italic")
            if (property(name, STYLE, "text-underline-style").let { it != null && it != "none" }) {
                marks += ImportMark("underline")
            }
            if (property(name, STYLE, "text-line-through-style").let { it != null && it != "none" }) {
                marks += ImportMark("strike")
            }
            // Text in a monospace family is marked as code.
            if (monospace(name)) marks += ImportMark("code")
            return marks
        }

        /** Is anything on this style set in a monospace family? */
        fun monospace(name: String?): Boolean {
            val family = property(name, FO, "font-family") ?: property(name, STYLE, "font-name") ?: return false
            // The match is a case-insensitive substring, so "Liberation Mono" and "Courier New"
            // both count; fo:font-family is tried before style:font-name.
            return MONOSPACE.any { family.contains(it, true) }
        }

        /** Do this style's paragraphs end with a page break? */
        fun breaksAfter(name: String?): Boolean =
            property(name, FO, "break-after") == "page"

        /** Do this style's paragraphs begin with one? */
        fun breaksBefore(name: String?): Boolean =
            property(name, FO, "break-before") == "page"

        /**
         * Null means no name or no known list style, and the caller then keeps the numbering of
         * the enclosing list.
         */
        fun ordered(name: String?): Boolean? =
            if (name.isNullOrEmpty()) null else lists[name]
    }

    /**
     * One Walker per read; it keeps the document open for image bytes and the styles for marks.
     */
    private inner class Walker(
        private val odt: OdfTextDocument,
        private val styles: Styles,
        private val keep: (ByteArray, String) -> String?,
    ) {
        /**
         * Runs the children through a fresh Flow and returns the blocks it collected, used for the
         * body, table cells and list items alike.
         */
        fun blocks(parent: Node): List<ObjectNode> {
            val flow = nodes.Flow()
            blocksInto(parent, flow, false)
            return flow.done()
        }

        private fun blocksInto(parent: Node, flow: DocumentNodes.Flow, ordered: Boolean) {
            for (child in children(parent)) block(child, flow, ordered)
        }

        /**
         * Elements not matched below fall through to blocksInto, so wrappers still yield their
         * paragraphs, and orderedAbove carries list numbering through them.
         */
        private fun block(element: Element, flow: DocumentNodes.Flow, orderedAbove: Boolean) {
            val style = element.getAttributeNS(TEXT, "style-name")
            when (element.localName) {
                "h" -> {
                    if (element.namespaceURI == TEXT) {
                        // A missing or non-numeric outline level becomes 1.
                        val level = element.getAttributeNS(TEXT, "outline-level").toIntOrNull() ?: 1
                        val inner = nodes.Flow()
                        inline(element, inner, emptyList())
                        val made = inner.done()
                        // Only the inline content of the first paragraph the inner flow produced
                        // becomes the heading's text; other blocks, such as images from frames,
                        // are added after the heading.
                        flow.block(nodes.heading(level, made.firstOrNull { it.path("type").asText() == "paragraph" }
                            ?.path("content")?.let { content -> (0 until content.size()).map { content.get(it) as ObjectNode } }
                            ?: emptyList()))
                        made.filter { it.path("type").asText() != "paragraph" }.forEach { flow.block(it) }
                    }
                    return
                }

                "p" -> {
                    // A p outside the text namespace yields nothing.
                    if (element.namespaceURI != TEXT) return
                    // A page break before the paragraph — ODF has it as part of the style.
                    if (styles.breaksBefore(style)) flow.block(nodes.node("pageBreak"))
                    if (styles.monospace(style)) {
                        // A monospace paragraph becomes a code block of its plain text.
                        flow.block(nodes.code(textOf(element)))
                    } else {
                        // The flow is ended before and after the inline walk, so each paragraph's
                        // words are bracketed by end() calls.
                        flow.end()
                        inline(element, flow, styles.marks(style).filterNot { it.type == "code" })
                        flow.end()
                    }
                    // And one after it.
                    if (styles.breaksAfter(style)) flow.block(nodes.node("pageBreak"))
                    return
                }

                "list" -> {
                    if (element.namespaceURI != TEXT) return
                    // A nested list without a list style of its own inherits numbering: a plain
                    // list inside a numbered one is also numbered.
                    val ordered = styles.ordered(style) ?: orderedAbove
                    flow.block(nodes.list(ordered, children(element)
                        .filter { it.localName == "list-item" || it.localName == "list-header" }
                        .map { nodes.listItem(nodes.Flow().also { f -> blocksInto(it, f, ordered) }.done()) }))
                    return
                }

                "table" -> {
                    if (element.namespaceURI == TABLE) table(element)?.let { flow.block(it) }
                    return
                }

                "frame" -> {
                    frame(element, flow, emptyList())
                    return
                }

                // Indexes and sections hold ordinary blocks.
                "table-of-content" -> {
                    blocksInto(element, flow, orderedAbove); return
                }

                "user-index", "illustration-index", "alphabetical-index", "bibliography" -> {
                    blocksInto(element, flow, orderedAbove); return
                }

                "section" -> {
                    blocksInto(element, flow, orderedAbove); return
                }

                // Declarations and a change log say nothing on the page.
                "tracked-changes", "user-field-decls", "index-title-template", "soft-page-break" -> return

                // Variable, form and sequence declarations say nothing on the page.
                "variable-decls", "sequence-decls", "forms" -> return
            }
            // Nothing specific: it still holds its paragraphs.
            blocksInto(element, flow, orderedAbove)
        }

        private fun inline(parent: Node, flow: DocumentNodes.Flow, marks: List<ImportMark>) {
            val nodes = parent.childNodes
            for (i in 0 until nodes.length) {
                val child = nodes.item(i)
                when (child.nodeType) {
                    // Any run of whitespace collapses to one space, so "a\n   b" reaches the flow
                    // as "a b".
                    Node.TEXT_NODE -> flow.words(child.nodeValue.replace(WHITE, " "), marks)
                    Node.ELEMENT_NODE -> {
                        val e = child as Element
                        when (e.localName) {
                            "line-break" -> flow.lineBreak()
                            "s" -> flow.words(" ".repeat(e.getAttributeNS(TEXT, "c").toIntOrNull()?.coerceIn(1, 100) ?: 1), marks)
                            "tab" -> flow.words(" ", marks)
                            "span" -> inline(e, flow, marks + styles.marks(e.getAttributeNS(TEXT, "style-name")))
                            "a" -> {
                                val href = e.getAttributeNS(XLINK, "href").trim()
                                // A link adds a mark carrying its trimmed href on top of the outer
                                // marks; a blank href adds nothing.
                                inline(e, flow, if (href.isEmpty()) marks else marks + ImportMark("link", href))
                            }
                            "frame" -> frame(e, flow, marks)
                            // Comments and notes are left out.
                            "annotation", "note" -> {}
                            // The marks that only bracket a range have nothing of their own.
                            "bookmark", "bookmark-start", "bookmark-end", "reference-mark-start", "reference-mark-end", "soft-page-break" -> {}
                            else -> inline(e, flow, marks)
                        }
                    }
                    else -> {}
                }
            }
        }

        /** An image in the package, or the text in a text frame. */
        private fun frame(element: Element, flow: DocumentNodes.Flow, marks: List<ImportMark>) {
            // The alt text is the first title or desc child, trimmed, or null when blank.
            val alt = children(element).firstOrNull { it.localName == "title" || it.localName == "desc" }
                ?.textContent?.trim()?.takeIf { it.isNotEmpty() }
            for (child in children(element)) {
                when (child.localName) {
                    "image" -> {
                        val href = child.getAttributeNS(XLINK, "href").trim().removePrefix("./")
                        // continue moves on to the next child of the frame, so a remote link is
                        // passed over.
                        if (href.isEmpty() || href.contains("://")) continue // only pictures inside the package
                        // A picture the package cannot supply is skipped rather than failing the
                        // read.
                        val bytes = runCatching { odt.getPackage().getBytes(href) }.getOrNull() ?: continue
                        // The name offered to keep is the alt text, else the file name after the
                        // last slash; once an image is handled the frame is done, whether or not
                        // keep returned a reference.
                        keep(bytes, alt ?: href.substringAfterLast('/'))?.let { flow.block(nodes.image(it, alt)) }
                        return
                    }
                    // A text box holds blocks of its own.
                    "text-box" -> {
                        // A text box's blocks go straight into the surrounding flow, with
                        // numbering reset to unordered.
                        flow.end()
                        blocksInto(child, flow, false)
                        return
                    }
                }
            }
        }

        private fun table(element: Element): ObjectNode? {
            val rows = mutableListOf<List<ObjectNode>>()
            // The header flag passes down, so rows inside table-header-rows, and any groups within
            // them, are header rows.
            fun rowsOf(parent: Element, header: Boolean) {
                for (child in children(parent)) {
                    when (child.localName) {
                        "table-header-rows" -> rowsOf(child, true)
                        "table-rows", "table-row-group" -> rowsOf(child, header)
                        "table-row" -> {
                            val cells = mutableListOf<ObjectNode>()
                            for (cell in children(child)) {
                                if (cell.localName != "table-cell") continue
                                // Each cell's content is walked through its own Flow into blocks.
                                val content = blocks(cell)
                                // Column repetition is clamped to 1–50, so a value of 1024 yields
                                // at most 50 cells.
                                val repeated = cell.getAttributeNS(TABLE, "number-columns-repeated").toIntOrNull()?.coerceIn(1, 50) ?: 1
                                val span = cell.getAttributeNS(TABLE, "number-columns-spanned").toIntOrNull() ?: 1
                                val rowSpan = cell.getAttributeNS(TABLE, "number-rows-spanned").toIntOrNull() ?: 1
                                // An empty repeated cell is kept only once.
                                repeat(if (repeated > 1 && content.isEmpty()) 1 else repeated) {
                                    cells += nodes.cell(header, content, span, rowSpan)
                                }
                            }
                            val repeated = child.getAttributeNS(TABLE, "number-rows-repeated").toIntOrNull()?.coerceIn(1, 50) ?: 1
                            // A repeated row is copied deeply, so the two rows from
                            // number-rows-repeated="2" share no nodes.
                            repeat(repeated) { rows += cells.map { it.deepCopy() } }
                        }
                    }
                }
            }
            rowsOf(element, false)
            return nodes.table(rows)
        }

        /** The plain text of an element, with spaces, tabs and line breaks spelled out. */
        private fun textOf(element: Element): String {
            val out = StringBuilder()
            // Unlike inline(), whitespace in text nodes is kept as written, with tab and
            // line-break elements spelled out as tab and newline characters.
            fun walk(node: Node) {
                val list = node.childNodes
                for (at in 0 until list.length) {
                    val child = list.item(at)
                    when {
                        child.nodeType == Node.TEXT_NODE -> out.append(child.nodeValue)
                        child is Element && child.localName == "s" ->
                            out.append(" ".repeat((child.getAttributeNS(TEXT, "c").toIntOrNull() ?: 1).coerceIn(1, 100)))
                        child is Element && child.localName == "tab" -> out.append('\t')
                        child is Element && child.localName == "line-break" -> out.append('\n')
                        else -> walk(child)
                    }
                }
            }
            walk(element)
            return out.toString()
        }
    }

    private companion object {
        const val TEXT = "urn:oasis:names:tc:opendocument:xmlns:text:1.0"
        const val STYLE = "urn:oasis:names:tc:opendocument:xmlns:style:1.0"
        const val FO = "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0"
        const val TABLE = "urn:oasis:names:tc:opendocument:xmlns:table:1.0"
        const val XLINK = "http://www.w3.org/1999/xlink"
        /**
         * Matches a run of one or more whitespace characters of any kind.
         */
        val WHITE = Regex("\\s+")
        /**
         * Substrings matched case-insensitively against a style's font family to decide that text
         * is code.
         */
        val MONOSPACE = listOf("monospace", "Courier", "Consolas", "Mono", "Menlo", "Monaco")

        /**
         * Keeps only the element nodes, dropping text, comments and other node types.
         */
        fun elements(list: NodeList): List<Element> =
            (0 until list.length).mapNotNull { list.item(it) as? Element }

        fun children(parent: Node): List<Element> = elements(parent.childNodes)
    }
}
