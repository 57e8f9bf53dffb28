package io.telrarel.orknux.server.design

import java.util.concurrent.ThreadLocalRandom
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * Converts between the editor's JSON documents and Markdown: [write] and [blocksOf]
 * turn the JSON into Markdown, [read] and [document] parse Markdown back into it.
 *
 * A link to another document of the workspace is written with a destination of
 * [DOCUMENT_SCHEME] and the document's id, and [read] reads it back as such a link.
 *
 * With [tags] on, colours and highlighted notes are written as inline HTML
 * (`<span style="color:...">`, `<mark data-note=...>`), which [read] turns back into
 * the same marks.
 */
class DocumentMarkdown(
    private val mapper: ObjectMapper,
    /**
     * The artifact id an image destination names, or null when it names none; an
     * image without one is read back as a link.
     */
    private val pictureOf: (String) -> String? = { artifactOf(it) },
    /**
     * Whether colours and highlighted notes are written as raw HTML tags, which the
     * reader turns back into the same marks. Off, they are left out.
     */
    private val tags: Boolean = false,
) {

    private val parser: Parser = Parser.builder()
        .extensions(listOf(TablesExtension.create(), StrikethroughExtension.create()))
        .build()

    /**
     * The document as Markdown.
     *
     * [picture] turns a picture's artifact id into the destination written for it,
     * `artifact:<id>` by default.
     */
    fun write(
        doc: JsonNode,
        picture: (String) -> String = { ARTIFACT_SCHEME + it },
    ): String =
        (blocks(doc.path("content"), picture).joinToString("\n\n").trimEnd() + "\n")

    /** The document's top-level blocks, each one already Markdown. */
    fun blocksOf(
        doc: JsonNode,
        picture: (String) -> String = { ARTIFACT_SCHEME + it },
    ): List<String> = (0 until doc.path("content").size()).map {
        // Unlike `blocks`, empty blocks are kept, so the list has one entry per top-level node and
        // indexes match the JSON content.
        block(doc.path("content")[it], picture)
    }

    private fun blocks(
        list: JsonNode,
        picture: (String) -> String,
    ): List<String> = (0 until list.size())
        .map { block(list[it], picture) }
        .filter { it.isNotEmpty() }

    private fun block(node: JsonNode, picture: (String) -> String): String = when (type(node)) {
        "heading" -> {
            // Levels outside 1 to 6 are clamped, because Markdown has only six heading levels. A
            // missing level reads as 1.
            val level = node.path("attrs").path("level").asInt(1).coerceIn(1, 6)
            "#".repeat(level) + " " + inline(node.path("content"))
        }
        "paragraph" -> inline(node.path("content"))
        "bulletList" -> items(node, picture) { "- " }
        "orderedList" -> {
            val start = node.path("attrs").path("start").asInt(1)
            // Numbers count on from the list's start: start 3 gives "3. ", "4. ", "5. ".
            items(node, picture) { position -> "${start + position}. " }
        }
        "table" -> table(node)
        "image" -> image(node.path("attrs"), picture)
        // Code that itself holds a backtick fence is fenced with tildes instead.
        "codeBlock" -> {
            val code = text(node)
            // Four tildes are used because a backtick fence cannot hold a line of three backticks.
            // Code holding four tildes is not guarded against.
            val fence = if ("```" in code) "~~~~" else "```"
            val language = node.path("attrs").path("language").asText("")
            // Trailing newlines are dropped so the closing fence sits directly under the last code
            // line. The reader drops them again, so the text round-trips.
            fence + language + "\n" + code.trimEnd('\n') + "\n" + fence
        }
        "horizontalRule" -> "---"
        // A page break is written as an HTML comment, which the reader turns back into one.
        "pageBreak" -> PAGE_BREAK
        "blockquote" -> blocks(node.path("content"), picture)
            .joinToString("\n\n")
            .lines()
            .joinToString("\n") { line -> if (line.isEmpty()) ">" else "> $line" }
        // Any other node is written as the text it carries.
        else -> inline(node.path("content"))
    }

    /** A list's items, each item's following lines indented under its marker. */
    private fun items(
        list: JsonNode,
        picture: (String) -> String,
        marker: (Int) -> String,
    ): String {
        val items = list.path("content")
        return (0 until items.size()).joinToString("\n") { position ->
            val lead = marker(position)
            val prose = blocks(items[position].path("content"), picture).joinToString("\n\n")
            // Follow-on lines are indented by the marker's width, so they stay inside the item.
            // Under "10. " that is four spaces. Blank lines are left empty rather than padded.
            prose.lines().mapIndexed { line, text ->
                when {
                    line == 0 -> lead + text
                    text.isEmpty() -> ""
                    else -> " ".repeat(lead.length) + text
                }
            }.joinToString("\n")
        }
    }

    private fun image(attrs: JsonNode, picture: (String) -> String): String {
        val id = attrs.path("artifact").asText("")
        // Without alt text, the caption stands in for it.
        val alt = attrs.path("alt").asText("").ifEmpty { attrs.path("caption").asText("") }
        val caption = attrs.path("caption").asText("")
        // Quotes in the caption are backslash-escaped so the title does not close early.
        val title = if (caption.isEmpty()) "" else " \"" + caption.replace("\"", "\\\"") + "\""
        return "![" + escape(alt) + "](" + picture(id) + title + ")"
    }

    private fun table(node: JsonNode): String {
        val rows = node.path("content")
        // A table without rows writes nothing, and `blocks` then drops it from the output.
        if (rows.isEmpty) return ""
        val cells = (0 until rows.size()).map { row ->
            val cells = rows[row].path("content")
            (0 until cells.size()).map { cell ->
                (0 until cells[cell].path("content").size()).joinToString("<br>") { paragraph ->
                    inline(cells[cell].path("content")[paragraph].path("content"))
                }
                    .replace("|", "\\|")
                    .replace("\\\n", "<br>")
                    .replace("\n", "<br>")
            }
        }
        // Every row is padded to the widest row, with at least one column, so GFM sees the same
        // cell count everywhere. Rows [a] and [b, c] both become two cells.
        val width = cells.maxOf { it.size }.coerceAtLeast(1)

        // GFM needs a header row, so the first row is written as one, followed by
        // the separator row.
        fun line(row: List<String>): String =
            "| " + (0 until width).joinToString(" | ") { position ->
                if (position < row.size) row[position] else ""
            } + " |"

        val lines = mutableListOf<String>()
        // The first row is always the header, whether or not its cells were header cells.
        lines += line(cells.first())
        lines += "|" + (0 until width).joinToString("|") { " --- " } + "|"
        cells.drop(1).forEach { lines += line(it) }
        return lines.joinToString("\n")
    }

    private fun inline(list: JsonNode): String = buildString {
        for (index in 0 until list.size()) {
            val child = list[index]
            when (type(child)) {
                "text" -> append(marked(child))
                "documentLink" -> append(documentLink(child.path("attrs")))
                // A backslash at the end of a line is Markdown's hard break.
                "hardBreak" -> append("\\\n")
                else -> append(inline(child.path("content")))
            }
        }
    }

    private fun documentLink(attrs: JsonNode): String {
        val name = attrs.path("name").asText("").ifBlank { "document ${attrs.path("document").asLong()}" }
        // A blank name falls back to "document <id>", so the link text is never empty.
        return "[" + escape(name) + "]($DOCUMENT_SCHEME${attrs.path("document").asLong()})"
    }

    /**
     * A text node with its marks written out, code innermost, then bold, italic,
     * strike, underline and link.
     *
     * The prose itself is escaped, so Markdown's own characters in it read back as
     * themselves.
     */
    private fun marked(node: JsonNode): String {
        val raw = node.path("text").asText("")
        val marks = node.path("marks")
        val has = (0 until marks.size()).associate { type(marks[it]) to marks[it] }
        // Blank text is returned as it is, without escaping or marks. Wrapping nothing in `**` or
        // `*` would read back as literal asterisks rather than an empty mark.
        if (raw.isBlank()) return raw
        // A space outside a mark keeps its place there, so "ab " bold reads "**ab** ".
        val lead = raw.takeWhile { it == ' ' }
        val tail = raw.takeLastWhile { it == ' ' }
        var text = if (has.containsKey("code")) {
            // A code span holding a backtick is wrapped in double backticks so that backtick does
            // not close it. The code is not escaped, because backslashes inside a code span stay
            // literal.
            val tick = if ('`' in raw) "``" else "`"
            tick + raw.trim() + tick
        } else {
            escape(raw.trim())
        }

        if (has.containsKey("bold")) text = "**$text**"
        if (has.containsKey("italic")) text = "*$text*"
        if (has.containsKey("strike")) text = "~~$text~~"
        if (has.containsKey("underline")) text = "<u>$text</u>"

        // Markdown cannot spell a colour or a highlight, so they are written as HTML
        // only when tags are on.
        if (has.containsKey("link")) {
            val href = has.getValue("link").path("attrs").path("href").asText("")
            text = "[$text]($href)"
        }
        if (tags) {
            has["textStyle"]?.let { style ->
                DocumentContent.colour(style.path("attrs").path("color").asText(""))
                    ?.let { text = "<span style=\"color:$it\">$text</span>" }
            }
            has["note"]?.let { noted ->
                val attrs = noted.path("attrs")
                // An id without the shape of a note id is left out of the tag. Reading the tag
                // back then makes a new id.
                val id = attrs.path("id").asText("").takeIf { DocumentContent.NOTE_ID.matches(it) }
                val note = attrs.path("note").asText("")
                text = "<mark data-note=\"${attribute(note)}\"" +
                    (id?.let { " data-note-id=\"$it\"" }.orEmpty()) +
                    ">$text</mark>"
            }
        }

        // The moved spaces go back around the fully marked text, outside any link, span or mark as
        // well.
        val spaced = lead + text + tail
        return spaced
    }

    // Reading Markdown back into the document's JSON.

    /** The blocks a piece of Markdown reads as. */
    fun read(markdown: String): List<ObjectNode> {
        // CRLF is normalised first, so code literals and HTML blocks carry no stray carriage
        // returns.
        val root = parser.parse(markdown.replace("\r\n", "\n"))
        return blockChildren(root)
    }

    /**
     * The document node a piece of Markdown reads as.
     *
     * A document with nothing in it gets one empty paragraph.
     */
    fun document(markdown: String): ObjectNode {
        val doc = mapper.createObjectNode().put("type", "doc")
        val content = doc.putArray("content")
        read(markdown).forEach(content::add)
        // Markdown that reads as nothing still gives a document with one empty paragraph, never an
        // empty content array.
        if (content.isEmpty) content.add(mapper.createObjectNode().put("type", "paragraph"))
        return doc
    }

    private fun blockChildren(parent: Node): List<ObjectNode> {
        val out = mutableListOf<ObjectNode>()
        var child = parent.firstChild
        while (child != null) {
            out += readBlock(child)
            child = child.next
        }
        return out
    }

    private fun readBlock(node: Node): List<ObjectNode> = when (node) {
        is Paragraph -> paragraphs(node)
        is Heading -> listOf(mapper.createObjectNode().put("type", "heading").also {
            it.putObject("attrs").put("level", node.level.coerceIn(1, 6))
            withInline(it, node)
        })
        is BulletList -> listOf(list("bulletList", node, start = null))
        is OrderedList -> listOf(list("orderedList", node, node.markerStartNumber ?: 1))
        is BlockQuote -> listOf(container("blockquote", blockChildren(node)))
        is FencedCodeBlock -> listOf(code(node.literal, node.info?.trim()?.substringBefore(' ')))
        is IndentedCodeBlock -> listOf(code(node.literal, null))
        is ThematicBreak -> listOf(mapper.createObjectNode().put("type", "horizontalRule"))
        // A page break comment reads back as a page break; any other HTML block is
        // kept as a paragraph of its text.
        is HtmlBlock -> {
            val html = node.literal
            // The literal is trimmed because an HTML block keeps its trailing newline, which would
            // otherwise fail the match.
            if (PAGE_BREAK_HTML.matches(html.trim())) {
                listOf(mapper.createObjectNode().put("type", "pageBreak"))
            } else {
                listOf(paragraphOf(node.literal.trim()))
            }
        }
        is TableBlock -> listOf(table(node))
        else -> paragraphs(node)
    }

    /** A block-holding node with its blocks read from [children], never empty. */
    private fun container(type: String, children: List<ObjectNode>): ObjectNode {
        val made = mapper.createObjectNode().put("type", type)
        val content = made.putArray("content")
        children.forEach(content::add)
        // A container is never left empty: it gets an empty paragraph when it has no children.
        if (content.isEmpty) content.add(mapper.createObjectNode().put("type", "paragraph"))
        return made
    }

    private fun list(type: String, node: Node, start: Int?): ObjectNode {
        val made = mapper.createObjectNode().put("type", type)
        // Only a start other than one is kept.
        if (start != null && start > 1) made.putObject("attrs").put("start", start)
        val items = made.putArray("content")
        var item = node.firstChild
        while (item != null) {
            if (item is ListItem) {
                // A list item starts with a paragraph, so an empty one is put in front
                // when it does not.
                val children = blockChildren(item)
                val lead = children.firstOrNull()?.path("type")?.asText()
                // A list item whose first block is not a paragraph gets an empty paragraph in
                // front.
                val read = if (lead == "paragraph") children
                           else listOf(mapper.createObjectNode().put("type", "paragraph")) + children
                items.add(container("listItem", read))
            }
            item = item.next
        }
        return made
    }

    private fun code(literal: String, language: String?): ObjectNode {
        val made = mapper.createObjectNode().put("type", "codeBlock")
        (language?.takeIf { it.isNotEmpty() })?.let { made.putObject("attrs").put("language", it) }
        // Trailing newlines are trimmed. An empty code block gets no content array at all, rather
        // than an empty text node.
        val code = literal.trimEnd('\n')
        if (code.isNotEmpty()) {
            made.putArray("content").add(mapper.createObjectNode().put("type", "text").put("text", code))
        }
        return made
    }

    private fun table(node: TableBlock): ObjectNode {
        val made = mapper.createObjectNode().put("type", "table")
        val rows = made.putArray("content")
        tableWalk(rows, node)
        return made
    }

    /**
     * The prose under a block as paragraphs, cut wherever a picture comes: a picture
     * stands as a block of its own, and the prose around it as paragraphs, none of
     * them empty.
     */
    private fun paragraphs(node: Node): List<ObjectNode> {
        val paragraphs = mutableListOf<ObjectNode>()
        var content = mapper.createArrayNode()

        fun flush() {
            if (!content.isEmpty) {
                val made = mapper.createObjectNode().put("type", "paragraph")
                made.set("content", content)
                paragraphs += made
                content = mapper.createArrayNode()
            }
        }

        // The callback closes the running paragraph, adds the image as its own block, and returns
        // the new array that `flush` made. Later text then goes to a fresh paragraph.
        content = walkInline(node, emptyList(), content) { image ->
            flush()
            paragraphs += image
            content
        }
        flush()
        // A block that yields nothing still reads back as one empty paragraph.
        return paragraphs.ifEmpty {
            listOf(mapper.createObjectNode().put("type", "paragraph"))
        }
    }

    /** Gives [made] the inline content of [node], if there is any. */
    private fun withInline(made: ObjectNode, node: Node): ObjectNode {
        val inline = inlineOf(node)
        if (!inline.isEmpty) made.set("content", inline)
        return made
    }

    /** The inline content under [node]; a picture there is reduced to its alt text. */
    private fun inlineOf(node: Node): ArrayNode {
        val into = mapper.createArrayNode()
        // Here a picture never splits the content. Its alt text is added to the same array, or
        // nothing is added when there is no alt text.
        return walkInline(node, emptyList(), into) { image ->
            val alt = image.path("attrs").path("alt").asText("")
            if (alt.isNotEmpty()) into.add(
                mapper.createObjectNode().put("type", "text").put("text", alt)
            )
            into
        }
    }

    /**
     * Walks [parent]'s inline children down to their text, carrying the [marks] in
     * force, and adds the text nodes to [into].
     *
     * [onPicture] is handed each picture the workspace holds, as an image node, and
     * returns the array the walk goes on adding to.
     */
    private fun walkInline(
        parent: Node,
        marks: List<ObjectNode>,
        into: ArrayNode,
        onPicture: (ObjectNode) -> ArrayNode,
    ): ArrayNode {
        var into = into
        // A `<u>`, a coloured `<span>` or a highlight `<mark>` covers the inline that
        // follows it until its closing tag.
        val opened = mutableListOf<Pair<String, ObjectNode?>>()
        var child = parent.firstChild
        while (child != null) {
            val current = child
            // Each open tag's mark replaces any mark of the same type already held.
            val active = opened.fold(marks) { held, scope ->
                scope.second?.let { mark ->
                    held.filterNot { type(it) == type(mark) }.plusElement(mark)
                } ?: held
            }
            when (current) {
                is Text -> into.add(textNode(current.literal, active))
                is Code -> into.add(textNode(current.literal, active.plusElement(mark("code"))))
                is StrongEmphasis -> into = walkInline(current, active.plusElement(mark("bold")), into, onPicture)
                is Emphasis -> into = walkInline(current, active.plusElement(mark("italic")), into, onPicture)
                is Strikethrough -> into = walkInline(current, active.plusElement(mark("strike")), into, onPicture)
                is Link -> if (documentOf(current.destination) != null) {
                    into.add(mapper.createObjectNode().put("type", "documentLink").also {
                        it.putObject("attrs")
                            .put("document", documentOf(current.destination)!!)
                            .put("name", plain(current))
                    })
                } else {
                    val link = mark("link")
                    link.putObject("attrs").put("href", current.destination)
                    into = walkInline(current, active.plusElement(link), into, onPicture)
                }
                is Image -> {
                    val alt = plain(current)
                    // A picture the workspace holds becomes an image node; any other is
                    // kept as a link to its destination.
                    when (val artifact = pictureOf(current.destination)) {
                        // A destination that `pictureOf` does not accept is kept as link-marked
                        // text, so it survives as a link.
                        null -> {
                            // Alt text where there is any, the destination where there is none.
                            val shown = alt.ifEmpty { current.destination }
                            into.add(textNode(shown, active.plusElement(mark("link").also {
                                it.putObject("attrs").put("href", current.destination)
                            })))
                        }
                        else -> into = onPicture(mapper.createObjectNode().put("type", "image").also { image ->
                            val picture = image.putObject("attrs").put("artifact", artifact)
                            // The alt text becomes `alt`, a non-blank title the caption.
                            if (alt.isNotEmpty()) picture.put("alt", alt)
                            // Only a non-blank title becomes the caption.
                            current.title?.takeIf { it.isNotBlank() }?.let {
                                picture.put("caption", it)
                            }
                        })
                    }
                }
                is SoftLineBreak -> into.add(textNode(" ", active))
                is HardLineBreak -> into.add(
                    mapper.createObjectNode().put("type", "hardBreak")
                )
                is HtmlInline -> {
                    val tag = current.literal.trim()
                    val tagOpen = openOf(tag)
                    val tagClose = closeOf(tag)

                    // A `<span>` or `<mark>` is pushed even when it yields no mark. Its closing
                    // tag then has an entry to pop and cannot end an outer scope.
                    if (tagOpen == "u") opened += "u" to mark("underline")
                    else if (tagOpen == "span") opened += "span" to colourOf(tag)
                    else if (tagOpen == "mark") opened += "mark" to noteOf(tag)
                    // A closing tag ends the latest open scope of its kind.
                    else if (tagClose != null) opened.indexOfLast { it.first == tagClose }
                        .takeIf { it >= 0 }?.let { opened.removeAt(it) }
                    // A `<br>` is a hard break; any other tag is kept as text.
                    else if (tag.lowercase() in BREAKS) into.add(
                        mapper.createObjectNode().put("type", "hardBreak")
                    )
                    else into.add(textNode(current.literal, active))
                }
                else -> into = walkInline(current, active, into, onPicture)
            }
            child = current.next
        }
        return into
    }

    /** A node's text without its markup. */
    private fun plain(node: Node): String = buildString {
        var child = node.firstChild
        while (child != null) {
            when (child) {
                is Text -> append(child.literal)
                is Code -> append(child.literal)
                else -> append(plain(child))
            }
            child = child.next
        }
    }

    private fun paragraphOf(text: String): ObjectNode {
        val made = mapper.createObjectNode().put("type", "paragraph")
        if (text.isNotEmpty()) made.putArray("content").add(textNode(text, emptyList()))
        return made
    }

    /** A text node with its marks, one of each type. */
    private fun textNode(text: String, marks: List<ObjectNode>): ObjectNode {
        val made = mapper.createObjectNode().put("type", "text").put("text", text)
        if (marks.isNotEmpty()) {
            made.putArray("marks").also { array ->
                marks.distinctBy { it.path("type").asText() }.forEach { array.add(it.deepCopy()) }
            }
        }
        return made
    }

    private fun mark(type: String): ObjectNode = mapper.createObjectNode().put("type", type)

    /**
     * The colour mark a `<span style="color:...">` opens, or null when its style
     * names no colour the document accepts.
     */
    private fun colourOf(tag: String): ObjectNode? {
        val style = attributesOf(tag, "span")?.attr("style") ?: return null
        // The last `color` the style names wins.
        val colour = style.split(';').map {
            // A style part without a colon gives an empty value. The last `color` part wins, and
            // `DocumentContent.colour` then decides whether that value is accepted.
            it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "")
        }.lastOrNull { it.first == "color" }?.second
            ?.let { DocumentContent.colour(it) }
            ?: return null
        return mark("textStyle").also { it.putObject("attrs").put("color", colour) }
    }

    /**
     * The note mark a `<mark>` opens: its `data-note` text, and its `data-note-id`
     * when that has the shape of a note id, or a new id otherwise.
     */
    private fun noteOf(tag: String): ObjectNode {
        val element = attributesOf(tag, "mark")
        // The note text is trimmed and cut to at most 2000 characters. A missing attribute gives
        // an empty note.
        val note = (element?.attr("data-note")?.trim() ?: "").take(2000)
        val id = element?.attr("data-note-id")?.trim()
            ?.takeIf { DocumentContent.NOTE_ID.matches(it) } ?: newNoteId()
        return mark("note").also { it.putObject("attrs").put("note", note).put("id", id) }
    }

    /** The first [name] element of an HTML fragment holding just [tag]. */
    private fun attributesOf(tag: String, name: String): Element? =
        Jsoup.parseBodyFragment(tag).body().selectFirst(name)

    /** A value escaped for an HTML attribute. */
    private fun attribute(value: String): String = value
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        // A pipe would split a table cell.
        .replace("|", "&#124;")
        .replace("\r", "")
        .replace("\n", "&#10;")

    private fun type(node: JsonNode): String = node.path("type").asText("")

    private fun text(node: JsonNode): String {
        val content = node.path("content")
        return (0 until content.size()).joinToString("") { content[it].path("text").asText("") }
    }

    /** Backslash-escapes Markdown's own characters in prose, which the parser reads back as plain. */
    private fun escape(text: String): String =
        MARKUP.replace(text) { "\\" + it.value }

    private fun tableWalk(rows: ArrayNode, parent: Node) {
        var child = parent.firstChild
        while (child != null) {
            when (child) {
                is TableRow -> {
                    val row = mapper.createObjectNode().put("type", "tableRow")
                    val cells = row.putArray("content")
                    var cell = child.firstChild
                    while (cell != null) {
                        if (cell is TableCell) {
                            val paragraph = mapper.createObjectNode().put("type", "paragraph")
                            // A picture in a cell is reduced to its alt text.
                            val inline = inlineOf(cell)
                            // A cell without inline content still holds one empty paragraph.
                            if (!inline.isEmpty) paragraph.set("content", inline)
                            cells.add(container(
                                if (cell.isHeader) "tableHeader" else "tableCell",
                                listOf(paragraph),
                            ))
                        }
                        cell = cell.next
                    }
                    rows.add(row)
                }
                // A table head or body only wraps its rows.
                else -> tableWalk(rows, child)
            }
            // Rows under a table head or body are collected by recursion, all into the same rows
            // array.
            child = child.next
        }
    }

    companion object {
        /** The destination prefix of a link to another document of the workspace. */
        const val DOCUMENT_SCHEME = "document:"

        /** The destination prefix of a picture's artifact id. */
        const val ARTIFACT_SCHEME = "artifact:"

        /** The workspace's own document page, read as a link to that document. */
        private val DOCUMENT_PAGE =
            Regex("""^(?:https?://[^/]+)?/workspace/\d+/design/documents/(\d+)(?:/view)?/?$""")

        /** The HTML comment a page break is written as. */
        const val PAGE_BREAK = "<!-- pagebreak -->"

        /** The page break comment as read back, in any of its spellings. */
        private val PAGE_BREAK_HTML = Regex("""<!--\s*page[ -]?break\s*-->""", RegexOption.IGNORE_CASE)

        /** The characters escaped in prose ([escape]). */
        private val MARKUP = Regex("""[\\`*_\[\]<>]""")

        /** The inline HTML tags read back as marks. */
        private val OPEN_TAG = Regex("""^<(u|span|mark)(\s[^<>]*)?>$""", RegexOption.IGNORE_CASE)

        private val CLOSE_TAG = Regex("""^</(u|span|mark)\s*>$""", RegexOption.IGNORE_CASE)

        /**
         * The tag name is lowercased, so `<U>` and `<u>` open the same scope.
         */
        private fun openOf(tag: String) = OPEN_TAG.matchEntire(tag)?.groupValues?.get(1)?.lowercase()

        private fun closeOf(tag: String) = CLOSE_TAG.matchEntire(tag)?.groupValues?.get(1)?.lowercase()

        private val BREAKS = setOf("<br>", "<br />", "<br/>")
        /**
         * This describes in prose the HTML and link forms that `write` produces when tags are on.
         * It must be kept in step with those forms.
         */
        const val MARKS_SAID = "coloured words are <span style=\"color:#c0392b\">words</span> (a #rrggbb colour), and highlighted words with a note on them are <mark data-note=\"the note\" data-note-id=\"n1\">words</mark> - keep a highlight's data-note-id as you read it, and leave it out on a new one; a link to another of the workspace's documents is [its name](document:<its id>), and is shown with that document's current name"

        /**
         * The document id a link destination names: a positive id after
         * [DOCUMENT_SCHEME], or the id in the workspace's document page address.
         */
        fun documentOf(destination: String?): Long? {
            val text = destination?.trim() ?: return null
            return if (text.startsWith(DOCUMENT_SCHEME)) {
                // Only a positive number after the prefix counts, so "document:0" and "document:x"
                // are not document links.
                text.removePrefix(DOCUMENT_SCHEME).toLongOrNull()?.takeIf { it > 0 }
            } else {
                // A page address gives the id in its path: "/workspace/4/design/documents/17/view"
                // gives 17.
                DOCUMENT_PAGE.matchEntire(text)?.groupValues?.get(1)?.toLongOrNull()
            }
        }

        fun newNoteId(): String {
            // A base-36 time part, then four random base-36 digits.
            val time = System.currentTimeMillis().toString(36)
            // 36^4 is 1,679,616, so the random part has at most four base-36 digits. Padding makes
            // it always exactly four, so 35 becomes "000z".
            val random = ThreadLocalRandom.current().nextLong(36 * 36 * 36 * 36).toString(36)
            return "n" + time + random.padStart(4, '0')
        }

        /**
         * A picture's artifact id in an `artifact:<id>` or `orknux:<id>` reference, or
         * in a bare one; only an id-shaped string is taken as one.
         */
        fun artifactOf(destination: String?): String? {
            // "artifact:" is removed before "orknux:", so each prefix is stripped at most once.
            // Whatever remains must match `DocumentContent.ARTIFACT`.
            val id = destination?.trim()
                ?.removePrefix(ARTIFACT_SCHEME)
                ?.removePrefix("orknux:")
                ?: return null
            return id.takeIf { DocumentContent.ARTIFACT.matches(it) }
        }
    }
}
