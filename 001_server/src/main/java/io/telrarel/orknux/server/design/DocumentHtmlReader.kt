package io.telrarel.orknux.server.design

import java.io.ByteArrayInputStream
import java.util.Base64
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Reads HTML into the project's native content tree.
 *
 * HTML is always reduced to generic blocks and marks: styling draws only from a fixed
 * set of marks, other inline styling is not read, [SKIPPED] content is dropped, and page
 * breaks survive as the `pageBreak` block. Table sections are flattened into rows of cells.
 *
 * Only embedded `data:` images reach the output as images; their bytes go through
 * [keep], and external `http(s)` images are never fetched.
 */
class DocumentHtmlReader(mapper: ObjectMapper) {
    private val nodes = DocumentNodes(mapper)

    /**
     * Parses an HTML document (or fragment) into a `doc` tree built from its body.
     * [keep] receives decoded image bytes and the alt text and returns an artifact id,
     * or null when the image is not kept.
     */
    fun read(bytes: ByteArray, keep: (ByteArray, String?) -> String?): ObjectNode {
        // A null charset lets Jsoup detect the encoding from a BOM or meta tag, falling back to
        // UTF-8. Fragments are wrapped in a body automatically.
        val body = Jsoup.parse(ByteArrayInputStream(bytes), null, "").body()
        return nodes.doc(Walker(keep).blocks(body))
    }

    /**
     * Turns plain text into a `doc` tree: paragraphs separated by blank lines, `<br>`-like
     * `hardBreak`s for single newlines, and no typographic transformation.
     */
    fun plain(text: String): ObjectNode {
        // CRLF is replaced first so that "\r\n" becomes one newline rather than two, which would
        // otherwise look like a blank line.
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        // A blank line, even one holding spaces or tabs, separates paragraphs. For example, "a\n
        // \nb" gives two paragraphs.
        val blocks = normalized.split(Regex("\n[ \t]*\n+"))
            .filter { it.isNotBlank() }
            .map { paragraph ->
                val inline = mutableListOf<ObjectNode>()
                paragraph.trim('\n').split('\n').forEachIndexed { index, line ->
                    if (index > 0) inline.add(nodes.hardBreak())
                    // Empty lines still produce their hardBreak, so "a\n\n" within one paragraph
                    // keeps its consecutive breaks.
                    if (line.isNotEmpty()) inline.add(nodes.text(line, emptyList()))
                }
                nodes.paragraph(inline)
            }
        return nodes.doc(blocks)
    }

    /** Collects the flow of one HTML subtree, accumulating block-level nodes and marks. */
    private inner class Walker(
        private val keep: (ByteArray, String?) -> String?,
    ) {
        fun blocks(parent: Element): List<ObjectNode> = nodes.Flow()
            .also { walk(parent, it, emptyList()) }
            .done()

        private fun walk(parent: Node, flow: DocumentNodes.Flow, marks: List<ImportMark>) {
            for (child in parent.childNodes()) {
                when (child) {
                    is TextNode -> flow.words(child.text().replace(WHITE, " "), marks)
                    is Element -> element(child, flow, marks)
                    else -> Unit
                }
            }
        }

        private fun element(element: Element, flow: DocumentNodes.Flow, marks: List<ImportMark>) {
            val tag = element.normalName()
            // Skipped elements are dropped before any flow.end(), so they never split surrounding
            // text.
            if (tag in SKIPPED) return
            when (tag) {
                // Headings: inline content becomes the heading node's runs; any block
                // structure inside a heading survives after it, as ordinary blocks.
                "h1", "h2", "h3", "h4", "h5", "h6" -> heading(tag[1].digitToInt(), element, flow, marks)
                // Paragraphs: alignment is not read; known styles surface as marks.
                "p" -> {
                    // Ending the flow before and after keeps text on either side of the paragraph
                    // from merging into it. Consecutive `end` calls are expected to be harmless.
                    flow.end()
                    walk(element, flow, marks + styled(element))
                    flow.end()
                    // The page break goes after the paragraph, so the paragraph's own content
                    // stays on the earlier page.
                    if (breaksPage(element)) flow.block(nodes.node("pageBreak"))
                }
                "br" -> flow.lineBreak()
                "ul", "ol" -> flow.block(list(element))
                // A stray item outside a list still becomes a (single-item) list.
                "li" -> flow.block(
                    nodes.list(ordered = false, items = listOf(nodes.listItem(blocks(element)))),
                )
                "blockquote" -> flow.block(nodes.container("blockquote", blocks(element)))
                "pre" -> {
                    val codeTag = element.selectFirst("code")
                    // A `language-` class on the inner `code` wins over a `data-language`
                    // attribute on `pre`. With neither present, language is null.
                    val language = codeTag?.classNames()
                        ?.firstOrNull { it.startsWith("language-") }
                        ?.removePrefix("language-")
                        ?: element.attr("data-language").takeIf { it.isNotBlank() }
                    // wholeText keeps the original newlines and indentation, unlike text(), and
                    // includes the text of any nested `code` element.
                    flow.block(nodes.code(element.wholeText(), language))
                }
                "hr" -> flow.block(nodes.node("horizontalRule"))
                "table" -> table(element)?.let(flow::block)
                "img" -> picture(element, flow, marks)
                "figcaption" -> {
                    val caption = element.text().trim()
                    val last = flow.blocks.lastOrNull()
                    // A caption sets the caption attribute of the image emitted just before it.
                    // With the figure `<img>` then `<figcaption>Sunset</figcaption>`, the image
                    // gets caption "Sunset".
                    if (!flow.writing() && last != null && last.path("type").asText() == "image" && caption.isNotEmpty()) {
                        (last["attrs"] as ObjectNode).put("caption", caption)
                    } else {
                        flow.end()
                        walk(element, flow, marks)
                        flow.end()
                    }
                }
                // Inline marks come from the fixed set only; unknown wrappers unwrap.
                "strong", "b" -> walk(element, flow, marks + ImportMark("bold") + styled(element))
                "em", "i", "cite", "dfn" -> walk(element, flow, marks + ImportMark("italic") + styled(element))
                "u", "ins" -> walk(element, flow, marks + ImportMark("underline"))
                "s", "strike", "del" -> walk(element, flow, marks + ImportMark("strike"))
                "code", "kbd", "samp", "tt" -> walk(element, flow, marks + ImportMark("code"))
                "a" -> {
                    val href = element.attr("href").trim()
                    // An empty or whitespace-only href adds no link mark, so the anchor text is
                    // kept as plain text.
                    walk(element, flow, if (href.isEmpty()) marks else marks + ImportMark("link", href))
                }
                "span", "font", "mark", "small", "big", "sub", "sup", "abbr", "q", "label", "time" ->
                    walk(element, flow, marks + styled(element))
                else -> when {
                    element.isBlock -> {
                        flow.end()
                        // A break-before is emitted ahead of the block's content and a break-after
                        // behind it. A div with both produces two pageBreak blocks.
                        if (breaksBefore(element)) flow.block(nodes.node("pageBreak"))
                        walk(element, flow, marks + styled(element))
                        flow.end()
                        if (breaksPage(element)) flow.block(nodes.node("pageBreak"))
                    }
                    else -> walk(element, flow, marks + styled(element))
                }
            }
        }

        private fun heading(level: Int, element: Element, flow: DocumentNodes.Flow, marks: List<ImportMark>) {
            val inner = nodes.Flow()
            walk(element, inner, marks)
            val built = inner.done()
            // The inline content of the first paragraph becomes the heading's own runs.
            val inline = built.firstOrNull { it.path("type").asText() == "paragraph" }
                ?.path("content")?.let { content -> (0 until content.size()).map { content[it] as ObjectNode } }
                ?: emptyList()
            flow.block(nodes.heading(level, inline))
            // Whatever else the heading contained stays as ordinary blocks.
            built.filter { it.path("type").asText() != "paragraph" }.forEach(flow::block)
        }

        private fun list(element: Element): ObjectNode {
            val ordered = element.normalName() == "ol"
            val items = element.children()
                .filter { it.normalName() == "li" }
                .map { nodes.listItem(blocks(it)) }
            // A numeric start attribute carries over to the list node.
            return nodes.list(ordered, items, start = element.attr("start").toIntOrNull())
        }

        private fun table(element: Element): ObjectNode? {
            val rows = mutableListOf<List<ObjectNode>>()
            fun rowsOf(parent: Element) {
                for (child in parent.children()) {
                    when (child.normalName()) {
                        "tr" -> rows.add(
                            child.children()
                                .filter { it.normalName() == "td" || it.normalName() == "th" }
                                .map { cell ->
                                    nodes.cell(
                                        header = cell.normalName() == "th",
                                        blocks = blocks(cell),
                                        colspan = cell.attr("colspan").toIntOrNull() ?: 1,
                                        rowspan = cell.attr("rowspan").toIntOrNull() ?: 1,
                                    )
                                },
                        )
                        // Sections are transparent containers; captions and colgroups are dropped.
                        "tbody", "tfoot", "thead" -> rowsOf(child)
                    }
                }
            }
            rowsOf(element)
            return nodes.table(rows)
        }

        private fun picture(element: Element, flow: DocumentNodes.Flow, marks: List<ImportMark>) {
            val src = element.attr("src").trim()
            val alt = element.attr("alt").trim()
            val title = element.attr("title").trim().takeIf { it.isNotEmpty() }
            when {
                // Only base64 `data:` URLs are decoded. Percent-encoded `data:` URLs have no
                // `;base64,` marker, so they fall through to the alt-text branch.
                src.startsWith("data:", ignoreCase = true) && ";base64," in src -> {
                    // The MIME decoder tolerates line breaks inside the payload. Any decoding
                    // failure yields null, so a corrupt image never aborts the whole read.
                    val bytes = runCatching {
                        Base64.getMimeDecoder().decode(src.substringAfter(";base64,"))
                    }.getOrNull()
                    // An empty alt is passed to [keep] as null rather than "", so "no description"
                    // is distinguishable.
                    val artifact = bytes?.let { keep(it, alt.ifEmpty { null }) }
                    if (artifact != null) flow.block(nodes.image(artifact, alt, title))
                    else if (alt.isNotEmpty()) flow.words(alt, marks) // image not kept: the alt text at least survives
                }
                // External images are never fetched: a link to them is all that survives.
                src.startsWith("http://", ignoreCase = true) || src.startsWith("https://", ignoreCase = true) ->
                    flow.words(alt.ifEmpty { src }, marks + ImportMark("link", src))
                alt.isNotEmpty() -> flow.words(alt, marks)
            }
        }

        /** Marks carried by the recognised bits of an inline `style` attribute. */
        private fun styled(element: Element): List<ImportMark> {
            // Spaces are stripped and the style lowercased before matching, so "Font-Weight: 700"
            // matches the same as "font-weight:700".
            val style = element.attr("style").lowercase().replace(" ", "")
            if (style.isEmpty()) return emptyList()
            val marks = mutableListOf<ImportMark>()
            // Numeric weights 600 to 900 count as bold. 500 and below, including "normal", do not.
            if (Regex("font-weight:(bold|bolder|[6-9]00)").find(style) != null) marks.add(ImportMark("bold"))
            if ("font-style:italic" in style) marks.add(ImportMark("italic"))
            // `[^;]*` keeps the match inside one declaration, so "underline" is found in
            // "text-decoration:red wavy underline" but never in a later, unrelated declaration.
            if (Regex("text-decoration(-line)?:[^;]*underline").containsMatchIn(style)) marks.add(ImportMark("underline"))
            if (Regex("text-decoration(-line)?:[^;]*line-through").containsMatchIn(style)) marks.add(ImportMark("strike"))
            // Every other declaration is ignored.
            return marks
        }

        private fun breaksPage(element: Element): Boolean {
            val style = element.attr("style").lowercase().replace(" ", "")
            return "page-break-after:always" in style || "break-after:page" in style || element.hasClass("page-break")
        }

        private fun breaksBefore(element: Element): Boolean {
            val style = element.attr("style").lowercase().replace(" ", "")
            return "page-break-before:always" in style || "break-before:page" in style
        }
    }

    private companion object {
        val WHITE = Regex("\\s+")

        /** Elements dropped together with all their content. */
        val SKIPPED = setOf(
            "script", "style", "head", "title", "meta", "link", "noscript", "template", "svg",
            "math", "iframe", "object", "embed", "canvas", "button", "input", "select", "textarea",
        )
    }
}
