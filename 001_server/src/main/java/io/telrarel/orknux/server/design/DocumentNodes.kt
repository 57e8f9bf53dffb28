/*
 * Builds the JSON tree of a rich-text document with Jackson, where each helper returns an
 * ObjectNode carrying a "type" field and, where needed, "attrs" and a "content" array. Container
 * builders fill an empty container with an empty paragraph or list item. Inline runs pass through
 * trimmed, which drops blank edges. Flow is a stateful collector: callers feed it words and line
 * breaks, each block or end call closes the pending inline run into a paragraph, and done returns
 * the collected blocks.
 */
package io.telrarel.orknux.server.design

import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

internal class DocumentNodes(private val mapper: ObjectMapper) {

    fun node(type: String): ObjectNode = mapper.createObjectNode().put("type", type)

    fun doc(blocks: List<ObjectNode>): ObjectNode = node("doc").apply {
        val content = putArray("content")
        blocks.forEach(content::add)
        // An empty block list still yields one empty paragraph.
        if (content.isEmpty) content.add(node("paragraph"))
    }

    fun text(words: String, marks: Collection<ImportMark>): ObjectNode =
        node("text").put("text", words).apply {
            if (marks.isNotEmpty()) putArray("marks").run {
                // Only the first mark of each type survives, so of two links only the first href
                // is kept.
                marks.distinctBy { it.type }.forEach { addObject().put("type", it.type).also { one ->
                    it.href?.let { href -> one.putObject("attrs").put("href", href) }
                } }
            }
        }

    fun hardBreak(): ObjectNode = node("hardBreak")

    fun withInline(type: String, inline: List<ObjectNode>): ObjectNode =
        node(type).apply { trimmed(inline).takeIf { it.isNotEmpty() }?.let { putArray("content").run { it.forEach(::add) } } }

    fun paragraph(inline: List<ObjectNode> = emptyList()): ObjectNode = withInline("paragraph", inline)

    fun heading(level: Int, inline: List<ObjectNode>): ObjectNode =
        withInline("heading", inline).apply { putObject("attrs").put("level", level.coerceIn(1, 6)) }

    fun container(type: String, blocks: List<ObjectNode>): ObjectNode = node(type).apply {
        val content = putArray("content")
        blocks.forEach(content::add)
        if (content.isEmpty) content.add(paragraph())
    }

    fun listItem(blocks: List<ObjectNode>): ObjectNode =
        container("listItem", blocks.toMutableList().apply {
            // A list item must open with a paragraph; a leading code block gets an empty paragraph
            // inserted before it, and an empty item gets one too.
            if (firstOrNull()?.path("type")?.asText() != "paragraph") add(0, paragraph())
        })

    fun list(ordered: Boolean, items: List<ObjectNode>, start: Int? = null): ObjectNode =
        node(if (ordered) "orderedList" else "bulletList").apply {
            // Start is written only for ordered lists starting above 1.
            if (ordered && start != null && start > 1) putObject("attrs").put("start", start)
            putArray("content").run { items.forEach(::add); if (isEmpty) add(listItem(emptyList())) }
        }

    fun code(text: String, language: String? = null): ObjectNode = node("codeBlock").apply {
        // Language is kept only when it is 1 to 40 characters after trimming.
        language?.trim()?.takeIf { it.isNotEmpty() && it.length <= 40 }?.let { putObject("attrs").put("language", it) }
        // Trailing newlines are dropped, and an empty body leaves the code block without content.
        text.trimEnd('\n').takeIf { it.isNotEmpty() }?.let { putArray("content").add(node("text").put("text", it)) }
    }

    fun image(artifact: String, alt: String?, caption: String? = null): ObjectNode =
        node("image").apply {
            val attrs = putObject("attrs").put("artifact", artifact)
            alt?.trim()?.takeIf { it.isNotEmpty() }?.let { attrs.put("alt", it) }
            caption?.trim()?.takeIf { it.isNotEmpty() }?.let { attrs.put("caption", it) }
        }

    fun cell(header: Boolean, blocks: List<ObjectNode>, colspan: Int = 1, rowspan: Int = 1): ObjectNode =
        container(if (header) "tableHeader" else "tableCell", blocks).apply {
            // Spans of 1 write no attrs, and larger spans are capped, so colspan 80 is stored as
            // 50.
            if (colspan > 1 || rowspan > 1) set("attrs", mapper.createObjectNode().apply {
                if (colspan > 1) put("colspan", colspan.coerceAtMost(50))
                if (rowspan > 1) put("rowspan", rowspan.coerceAtMost(50))
            })
        }

    /**
     * Rows without cells are skipped, and the result is null when no row has any cells.
     */
    fun table(rows: List<List<ObjectNode>>): ObjectNode? = rows.mapNotNull { row ->
        row.takeIf { it.isNotEmpty() }?.let { cells -> node("tableRow").apply { putArray("content").run { cells.forEach(::add) } } }
    }.takeIf { it.isNotEmpty() }?.let { rows0 -> node("table").apply { putArray("content").run { rows0.forEach(::add) } } }

    /**
     * Drops blank text at both ends and hard breaks at the end, trims the outer text nodes
     * and removes text nodes left empty.
     */
    private fun trimmed(inline: List<ObjectNode>): List<ObjectNode> {
        val out = inline.toMutableList()
        // Example: [" ", "Hi ", hardBreak] loses " " here, loses hardBreak below, and "Hi "
        // becomes "Hi".
        while (out.firstOrNull()?.let { isText(it) && it.path("text").asText("").isBlank() } == true) out.removeAt(0)
        while (out.lastOrNull()?.let { (isText(it) && it.path("text").asText("").isBlank()) || it.path("type").asText() == "hardBreak" } == true) out.removeAt(out.size - 1)
        // put changes the caller's nodes in place, because the copied list still holds the same
        // ObjectNode objects.
        out.firstOrNull()?.takeIf(::isText)?.let { it.put("text", it.path("text").asText("").trimStart()) }
        out.lastOrNull()?.takeIf(::isText)?.let { it.put("text", it.path("text").asText("").trimEnd()) }
        // This removes empty text nodes anywhere in the run, not only at the edges.
        return out.filterNot { isText(it) && it.path("text").asText("").isEmpty() }
    }

    private fun isText(node: ObjectNode): Boolean = node.path("type").asText() == "text"

    /**
     * Collects blocks, gathering inline nodes into a paragraph until a block or the end closes it.
     */
    inner class Flow {
        val blocks: MutableList<ObjectNode> = mutableListOf()
        private val inline: MutableList<ObjectNode> = mutableListOf()

        fun words(words: String, marks: Collection<ImportMark>) {
            if (words.isEmpty()) return
            val last = inline.lastOrNull()
            // Avoids a double space, so "a " followed by " b" is stored as "a " and "b".
            val said = if (last != null && isText(last) && last.path("text").asText("").endsWith(" ") && words.startsWith(" "))
                words.trimStart() else words
            // Words that are only spaces following such text are dropped entirely.
            if (said.isNotEmpty()) inline += text(said, marks)
        }

        fun lineBreak() {
            inline.add(hardBreak())
        }

        /**
         * Only hard breaks or non-blank text count, so a run of blank text makes no paragraph.
         */
        fun writing(): Boolean = inline.any { !isText(it) || !it.path("text").asText("").isBlank() }

        fun block(node: ObjectNode) = end().also { blocks += node }

        fun end() {
            // A copy is passed because inline is cleared right after.
            if (writing()) blocks += paragraph(inline.toList())
            inline.clear()
        }

        /**
         * Pending inline content is closed first, and the returned list is the live blocks list.
         */
        fun done(): List<ObjectNode> = end().let { blocks }
    }
}
