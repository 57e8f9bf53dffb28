/*
 * Turns a JSON document tree, whose nodes carry type, attrs, content, marks and text, into one
 * HTML page string. page writes the head and a stylesheet whose @page rule comes from the
 * DocumentPage millimetre sizes, then hands the top-level content array to blocks. blocks walks an
 * array and block chooses markup by each node's type, calling blocks again for blockquotes, table
 * cells and list items. inline builds the text of headings and paragraphs in its own builder, and
 * everything else appends to the one StringBuilder passed down.
 */
package io.telrarel.orknux.server.design

import java.util.Locale
import org.jsoup.nodes.Entities
import tools.jackson.databind.JsonNode

/**
 * Draws the document as a standalone HTML page for the print renderer, with its own page size,
 * margins and stylesheet.
 */
class DocumentHtml {
    /**
     * The name is escaped into the title, and every size goes through mm, so the stylesheet always
     * gets dot-decimal millimetres.
     */
    fun page(name: String, doc: JsonNode, size: DocumentPage): String {
        val out = StringBuilder()
        out.append("<!doctype html><html><head><meta charset=\"utf-8\"><title>").append(escape(name)).append("</title><style>")
        // The single margin value applies to all four sides: width 210, height 297 and margin 20
        // give "size: 210.00mm 297.00mm; margin: 20.00mm;".
        out.append("@page { size: ${mm(size.widthMm)} ${mm(size.heightMm)}; margin: ${mm(size.marginMm)}; }")
        out.append("body { font-size: 11pt; }")
        out.append("figure { margin: 0 0 10pt; text-align: center; page-break-inside: avoid; }")
        out.append("figcaption { font-size: 9pt; color: #555555; margin-top: 4pt; }")
        out.append("blockquote { margin: 0 0 8pt; padding-left: 10pt; border-left: 2pt solid #c8c8c8; color: #444444; }")
        // A pageBreak node becomes an empty div of this class, which forces the printed page to
        // end after it.
        out.append(".page-break { page-break-after: always; height: 0; margin: 0; }")
        out.append("pre.code { font-family: monospace; font-size: 9pt; background: #f6f8fa; border: 0.5pt solid #d0d7de; white-space: pre-wrap; }")
        // The writer's margin is the sheet's margin: a table is as wide as the body that bounds it.
        out.append("table { width: 100%; border-collapse: collapse; margin: 0 0 10pt; }")
        // Cells are ruled, and header cells get a light fill.
        out.append("td, th { border: 0.75pt solid #c8c8c8; padding: 3pt 6pt; vertical-align: top; text-align: left; }")
        out.append("th { background: #f2f2f2; font-weight: bold; }")
        // Paragraphs inside a cell get no margins of their own, so rows are only as tall as their lines.
        out.append("td > p, th > p { margin: 0; }")
        out.append("</style></head><body>")
        // A missing content field gives Jackson's missing node, whose size is 0, so the body is
        // then empty.
        blocks(doc.path("content"), out)
        out.append("</body></html>")
        return out.toString()
    }

    private fun blocks(list: JsonNode, out: StringBuilder) {
        // Nodes are visited in array order, so the HTML keeps the document's order.
        for (at in 0 until list.size()) block(list[at], out)
    }

    private fun block(node: JsonNode, out: StringBuilder) {
        // A missing type reads as "" and, like any unknown type, falls to the paragraph branch at
        // the end.
        when (node.path("type").asText("")) {
            "heading" -> {
                // A missing level reads as 1 and out-of-range levels are clamped, so 0 gives h1
                // and 9 gives h6.
                val level = node.path("attrs").path("level").asInt(1).coerceIn(1, 6)
                out.append("<h$level>").append(inline(node.path("content"))).append("</h$level>")
            }

            "paragraph" -> out.append("<p>").append(inline(node.path("content"))).append("</p>")
            "horizontalRule" -> out.append("<hr>")
            "pageBreak" -> out.append("<div class=\"page-break\"></div>")
            "blockquote" -> {
                out.append("<blockquote>")
                blocks(node.path("content"), out)
                out.append("</blockquote>")
            }

            "table" -> {
                out.append("<table>")
                val rows = node.path("content")
                // Each row's content holds its cells, and each cell's content is rendered as
                // blocks.
                for (row in 0 until rows.size()) {
                    out.append("<tr>")
                    val cells = rows[row].path("content")
                    for (cell in 0 until cells.size()) {
                        val one = cells[cell]
                        // Only a tableHeader cell becomes th; any other cell type becomes td.
                        val tag = if (one.path("type").asText("") == "tableHeader") "th" else "td"
                        out.append("<$tag")
                        // Only a real span is written down.
                        val colspan = one.path("attrs").path("colspan").asInt(1)
                        // A missing colspan reads as 1, so it writes nothing, and so does any
                        // value of 1 or less.
                        if (colspan > 1) out.append(" colspan=\"$colspan\"")
                        val rowspan = one.path("attrs").path("rowspan").asInt(1)
                        if (rowspan > 1) out.append(" rowspan=\"$rowspan\"")
                        out.append(">")
                        blocks(one.path("content"), out)
                        out.append("</$tag>")
                    }
                    out.append("</tr>")
                }
                out.append("</table>")
            }

            "bulletList" -> list("ul", node, out, null)
            "orderedList" -> list("ol", node, out, node.path("attrs").path("start").asInt(1))
            "codeBlock" -> {
                val inner = node.path("content")
                // The text of every child is joined with no separator, so line breaks must already
                // be inside the text.
                val code = (0 until inner.size()).joinToString("") { inner[it].path("text").asText("") }
                val language = DocumentCode.named(node.path("attrs").path("language").asText(""))
                out.append("<pre class=\"code\"")
                // The data-language attribute is written only when DocumentCode.named returns a
                // name.
                if (language != null) out.append(" data-language=\"").append(language).append("\"")
                out.append("><code>")
                // Each run is escaped on its own, and only a run with a colour is wrapped in a
                // coloured span.
                for (run in DocumentCode.runs(code, language)) {
                    val colour = run.colour
                    if (colour == null) out.append(escape(run.text))
                    else out.append("<span style=\"color: ").append(colour).append("\">").append(escape(run.text))
                        .append("</span>")
                }
                out.append("</code></pre>")
            }

            "image" -> {
                val attrs = node.path("attrs")
                // A width between 5 and 100 is written as a share of the body's width.
                val width = attrs.path("width").asInt(0).takeIf { it in 5..100 }
                out.append("<figure><img src=\"").append(escape(attrs.path("artifact").asText("")))
                    .append("\" alt=\"").append(escape(attrs.path("alt").asText(""))).append("\"")
                if (width != null) out.append(" style=\"width: ${width}%\"")
                out.append(">")
                val caption = attrs.path("caption").asText("")
                // An empty or missing caption writes no figcaption.
                if (caption.isNotEmpty()) out.append("<figcaption>").append(escape(caption)).append("</figcaption>")
                out.append("</figure>")
            }

            else -> out.append("<p>").append(inline(node.path("content"))).append("</p>")
        }
    }

    private fun list(tag: String, node: JsonNode, out: StringBuilder, start: Int?) {
        out.append("<$tag")
        // A start of 1 or less is left out; start 3 gives start="3".
        if (start != null && start > 1) out.append(" start=\"$start\"")
        out.append(">")
        val items = node.path("content")
        for (at in 0 until items.size()) {
            out.append("<li>")
            // A list item's content is rendered as blocks, so its paragraphs become p elements
            // inside li.
            blocks(items[at].path("content"), out)
            out.append("</li>")
        }
        out.append("</$tag>")
    }

    private fun inline(list: JsonNode): String {
        val out = StringBuilder()
        for (at in 0 until list.size()) {
            val node = list[at]
            // Only hardBreak, documentLink and text produce output; a documentLink writes just its
            // escaped name, and any other inline type writes nothing.
            when (node.path("type").asText("")) {
                "hardBreak" -> out.append("<br>")
                "documentLink" -> out.append(escape(node.path("attrs").path("name").asText("")))
                "text" -> {
                    // The text is escaped first, so the tags that marks add around it are not
                    // escaped again.
                    var text = escape(node.path("text").asText(""))
                    val marks = node.path("marks")
                    // Marks wrap in array order, so the first is innermost: bold then italic on
                    // "x" gives <em><strong>x</strong></em>.
                    for (m in 0 until marks.size()) {
                        val mark = marks[m]
                        text = when (mark.path("type").asText("")) {
                            "bold" -> "<strong>$text</strong>"
                            "italic" -> "<em>$text</em>"
                            "underline" -> "<u>$text</u>"
                            "strike" -> "<s>$text</s>"
                            "code" -> "<code>$text</code>"
                            "link" -> "<a href=\"${escape(mark.path("attrs").path("href").asText(""))}\">$text</a>"
                            "textStyle" -> DocumentContent.colour(mark.path("attrs").path("color").asText(""))
                                ?.let { "<span style=\"color: $it\">$text</span>" } ?: text

                            // A note prints as a highlight.
                            "note" -> "<span style=\"background-color: $NOTE_COLOUR\">$text</span>"
                            else -> text
                        }
                    }
                    out.append(text)
                }
            }
        }
        return out.toString()
    }

    /**
     * Uses jsoup's Entities.escape for both element text and attribute values.
     */
    private fun escape(text: String): String = Entities.escape(text)

    companion object {
        /** Background colour of a note. */
        const val NOTE_COLOUR = "#fde68a"

        // Locale.ROOT keeps a dot as the decimal separator whatever the server's locale, and two
        // places are kept: 12.5 gives "12.50mm".
        fun mm(value: Double): String = String.format(Locale.ROOT, "%.2fmm", value)
    }
}
