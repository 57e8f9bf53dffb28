package io.telrarel.orknux.server.design

import java.util.Locale
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * Checks what a document holds before it is kept. The body is structured
 * JSON ({"type":"doc",...}) made of paragraphs, headings, lists, quotes,
 * tables, code blocks, links to other documents and artifact images.
 *
 * This is an allow-list: the document is rebuilt from known node kinds,
 * known marks and known attributes only, and a node or mark of any other
 * kind is refused.
 *
 * A picture is kept by naming the artifact already in the artifact store
 * and never by writing bytes inline.
 */
class DocumentContent(private val mapper: ObjectMapper) {

    /** Parses [content] and checks it; blank content gives the empty document. */
    fun read(content: String?, workspaceId: Long): ObjectNode {
        if (content.isNullOrBlank()) return empty()
        val tree = try {
            mapper.readTree(content)
        } catch (e: Exception) {
            // The parser's own message is not passed on; every failure to parse gives this one
            // message.
            throw DocumentContentInvalidException("it is not JSON")
        }
        return checked(tree, workspaceId)
    }

    /** Rebuilds [tree] from known nodes and marks only. */
    fun checked(tree: JsonNode, workspaceId: Long): ObjectNode {
        if (!(tree.isObject && text(tree.path("type")) == "doc")) {
            throw DocumentContentInvalidException("it has to be a doc node, {\"type\":\"doc\",\"content\":[...]}")
        }
        val doc = mapper.createObjectNode().put("type", "doc")
        val content = doc.putArray("content")
        children(tree, "doc", 0, workspaceId).forEach(content::add)
        // A document always holds at least one block.
        if (content.isEmpty) content.add(paragraph())
        return doc
    }

    /** An empty document: one empty paragraph. */
    fun empty(): ObjectNode {
        val doc = mapper.createObjectNode().put("type", "doc")
        doc.putArray("content").add(paragraph())
        return doc
    }

    fun write(doc: ObjectNode): String = mapper.writeValueAsString(doc)

    /**
     * The document as plain text. Block nodes end their line, those kept
     * inline do not, so a heading does not join the paragraph that follows it.
     */
    fun plainText(doc: JsonNode): String =
        StringBuilder().also { plainTextWalk(it, doc) }.toString().trim()

    /** Artifact ids of every picture in [doc], in document order, each once. */
    fun images(doc: JsonNode): List<String> {
        // A linked set keeps the first place each artifact appears and drops repeats.
        val found = linkedSetOf<String>()
        imagesWalk(found, doc)
        return found.toList()
    }

    private fun plainTextWalk(out: StringBuilder, node: JsonNode) {
        when (text(node.path("type"))) {
            "text" -> out.append(text(node.path("text")) ?: "")
            "documentLink" -> out.append(text(node.path("attrs").path("name")) ?: "")
            "hardBreak" -> out.append('\n')
            // A picture has no text but its caption does.
            "image" -> text(node.path("attrs").path("caption"))
                ?.let { out.append(it).append('\n') }
            else -> {
                val inner = node.path("content")
                for (at in 0 until inner.size()) plainTextWalk(out, inner[at])
                // The check on the last character keeps a block that already ends in a line break,
                // such as one closing on a hardBreak, from adding a blank line.
                if (text(node.path("type")) in LINE_ENDED && out.isNotEmpty() && out.last() != '\n') {
                    out.append('\n')
                }
            }
        }
    }

    private fun imagesWalk(found: LinkedHashSet<String>, node: JsonNode) {
        // The walk still goes on into an image's content, in case pictures are found below it.
        if (text(node.path("type")) == "image") {
            text(node.path("attrs").path("artifact"))?.let(found::add)
        }
        val inner = node.path("content")
        for (at in 0 until inner.size()) imagesWalk(found, inner[at])
    }

    fun paragraph(): ObjectNode = mapper.createObjectNode().put("type", "paragraph")

    /** The path a picture is read from. */
    fun source(workspaceId: Long, artifactId: String): String =
        "/api/workspaces/$workspaceId/document-images/$artifactId"

    /** Keeps the children of [parent], each checked in turn. */
    private fun children(parent: JsonNode, parentType: String, depth: Int, workspaceId: Long): List<ObjectNode> {
        val content = parent.path("content")
        if (content.isMissingNode || content.isNull) return emptyList()
        if (!content.isArray) {
            throw DocumentContentInvalidException("the content of a $parentType has to be a list")
        }
        return content.mapNotNull { convertNode(it, parentType, depth + 1, workspaceId) }
    }

    private fun convertNode(node: JsonNode, parentType: String, depth: Int, workspaceId: Long): ObjectNode? {
        // The depth is counted from the doc's children, which are at 1; a node at 41 levels is
        // refused before anything below it is read, so deep input cannot run the walk into the
        // stack.
        if (depth > 40) throw DocumentContentInvalidException("it nests deeper than 40 levels")
        if (!node.isObject) throw DocumentContentInvalidException("a node in a $parentType is not an object")
        val rawType = text(node.path("type"))
            ?: throw DocumentContentInvalidException("a node in a $parentType has no type")
        if (rawType !in KINDS) {
            throw DocumentContentInvalidException(
                "a $parentType holds a node of type $rawType, which is not one of ${KINDS.joinToString(", ")}",
            )
        }
        val out = mapper.createObjectNode().put("type", rawType)
        val attrs = node.path("attrs")
        when (rawType) {
            "text" -> {
                // A text node with no words, or with empty words, is dropped rather than refused,
                // so it never reaches the document.
                val words = text(node.path("text")) ?: return null
                if (words.isEmpty()) return null
                out.put("text", words)
                marks(node.path("marks"))?.let { out.set("marks", it) }
                return out
            }
            // A link to a document keeps the document's id, never a URL.
            "documentLink" -> {
                out.set("attrs", documentLink(attrs))
                return out
            }
            "image" -> {
                out.set("attrs", picture(attrs, workspaceId))
                return out
            }
            "heading" -> {
                // Level 0 becomes 1 and level 9 becomes 6; a missing or unreadable level becomes
                // 1.
                out.putObject("attrs").put("level", (int(attrs.path("level")) ?: 1).coerceIn(1, 6))
            }
            // A known language name is put in DocumentCode's form; any other
            // name of up to 40 characters is kept as written.
            "codeBlock" -> {
                // An empty language name, or one longer than 40 characters, is left out and the
                // code block keeps no attrs.
                text(attrs.path("language"))?.trim()?.takeIf { it.isNotEmpty() && it.length <= 40 }
                    ?.let { DocumentCode.named(it) ?: it }
                    ?.let { out.putObject("attrs").put("language", it) }
            }
            "orderedList" -> {
                (int(attrs.path("start")))?.takeIf { it > 1 }?.let {
                    out.putObject("attrs").put("start", it)
                }
            }
            "tableCell", "tableHeader" -> {
                val cell = mapper.createObjectNode()
                (int(attrs.path("colspan")))?.takeIf { it in 2..50 }?.let { cell.put("colspan", it) }
                (int(attrs.path("rowspan")))?.takeIf { it in 2..50 }?.let { cell.put("rowspan", it) }
                // Column widths: one number per column, each held to 0..4000;
                // an empty list or one longer than 50 is left out.
                attrs.path("colwidth").takeIf { it.isArray }?.let { widths ->
                    val cols = widths.size()
                    // Cell widths past 4000 are held to 4000, and an unreadable width becomes 0,
                    // so the list keeps one number per column.
                    if (cols in 1..50) {
                        val kept = cell.putArray("colwidth")
                        for (i in 0 until cols) kept.add((int(widths[i]) ?: 0).coerceIn(0, 4000))
                    }
                }
                // A cell that keeps no spans and no widths carries no attrs object.
                if (!cell.isEmpty) out.set("attrs", cell)
            }
        }
        // Leaves never keep children, even when the request sends some; every other kind keeps its
        // checked children and leaves out "content" when there are none.
        if (rawType in LEAVES) return out
        val children = children(node, rawType, depth, workspaceId)
        if (children.isNotEmpty()) {
            val array = out.putArray("content")
            children.forEach(array::add)
        }
        return out
    }

    private fun picture(attrs: JsonNode, workspaceId: Long): ObjectNode {
        // The id is trimmed before it is matched, so " DESIGN-12 " is kept as "DESIGN-12".
        val artifact = text(attrs.path("artifact"))?.trim()
        if (artifact == null) {
            // A pasted data URL gets a message saying where pictures live.
            val hint = text(attrs.path("src"))
            throw DocumentContentInvalidException(
                if (hint != null && hint.startsWith("data:"))
                    "a picture is kept in the artifact store and named by its id, never written into the document"
                else "a picture names no artifact; give attrs.artifact, such as DESIGN-12"
            )
        }
        if (!ARTIFACT.matches(artifact)) {
            throw DocumentContentInvalidException("$artifact is not an artifact id, such as DESIGN-12")
        }
        return mapper.createObjectNode().apply {
            put("artifact", artifact)
            // The source is written here; what arrived in the request is
            // ignored, so a forged src keeps nothing.
            put("src", source(workspaceId, artifact))
            text(attrs.path("alt"))?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { put("alt", it.take(500)) }
            text(attrs.path("caption"))?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { put("caption", it.take(1000)) }
            (int(attrs.path("width")))?.let { put("width", it.coerceIn(5, 100)) }
        }
    }

    /**
     * A link to another document, kept by the document's id. The name is
     * kept alongside it for display, and is not what the link follows.
     */
    private fun documentLink(attrs: JsonNode): ObjectNode {
        // A number or the same number written as text.
        val id = attrs.path("document").let { node ->
            if (node.isNumber) node.asLong() else text(node)?.trim()?.toLongOrNull()
        }?.takeIf { it > 0 }
            ?: throw DocumentContentInvalidException("a link to a document names no document; give attrs.document, its id")
        return mapper.createObjectNode().put("document", id).put(
            "name", text(attrs.path("name"))?.trim()?.take(200) ?: "",
        )
    }

    private fun marks(node: JsonNode): ArrayNode? {
        if (!node.isArray || node.isEmpty) return null
        val kept = mapper.createArrayNode()
        val seen = mutableSetOf<String>()
        for (mark in node) {
            // A mark with no type is skipped; one with an unknown type refuses the whole document.
            val type = text(mark.path("type")) ?: continue
            if (type !in MARKS) throw DocumentContentInvalidException("a mark of type $type is not one of ${MARKS.joinToString(", ")}")
            // One mark of a kind; repeats are dropped.
            if (!seen.add(type)) continue
            val out = mapper.createObjectNode().put("type", type)
            when (type) {
                // Only a colour that can be read is kept; anything else drops the mark.
                "textStyle" -> colour(text(mark.path("attrs").path("color")))
                    ?.let { out.putObject("attrs").put("color", it) }
                    ?: continue
                // Only links safeLink allows are kept; any other href drops the mark.
                "link" -> {
                    val href = text(mark.path("attrs").path("href"))?.trim()
                        ?.takeIf { safeLink(it) } ?: continue
                    // The href is cut to 2000 characters after it passes the check, so the kept
                    // prefix still starts with an allowed scheme.
                    out.putObject("attrs").put("href", href.take(2000))
                }
                // A note rides the highlight itself and is kept with it, up to
                // 2000 characters.
                "note" -> {
                    val note = text(mark.path("attrs").path("note"))?.trim().orEmpty()
                    // A note longer than 2000 characters refuses the document rather than being
                    // cut short; a missing note is kept as empty.
                    if (note.length > 2000) throw DocumentContentInvalidException(
                        "a highlight's note is at most 2000 characters, and one holds ${note.length}",
                    )
                    val kept = out.putObject("attrs").put("note", note)
                    // An id of any other shape is left out.
                    val id = text(mark.path("attrs").path("id"))?.trim()
                        ?.takeIf { it.matches(NOTE_ID) }
                    if (id != null) kept.put("id", id)
                }
                else -> {}
            }
            kept.add(out)
        }
        // When every mark was dropped, null is returned and the text keeps no "marks" field at
        // all.
        return kept.takeIf { !it.isEmpty }
    }

    private fun int(node: JsonNode): Int? = when {
        // A number is rounded to the nearest whole, so 2.6 gives 3 and 2.4 gives 2; NaN and
        // infinities give null, and the attribute falls back or is left out.
        node.isNumber -> node.asDouble().takeIf { it.isFinite() }?.let(Math::round)?.toInt()
        // The same number written as text is read the same way, so " 3 " and "2.5" give 3; text
        // that is not a number gives null.
        node.isString -> node.asString(null)?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }
            ?.let(Math::round)?.toInt()
        else -> null
    }

    private fun text(node: JsonNode): String? = when {
        node.isString -> node.stringValue()
        // Numbers and booleans are read as their text, so a type or id sent as 12 still reads as
        // "12".
        node.isNumber || node.isBoolean -> node.asString()
        else -> null
    }

    companion object {
        /** Node kinds the document may hold. Anything else is refused. */
        val KINDS = listOf(
            "paragraph", "heading", "text", "bulletList", "orderedList", "listItem",
            "blockquote", "codeBlock", "horizontalRule", "hardBreak", "pageBreak", "image",
            "table", "tableRow", "tableHeader", "tableCell", "documentLink",
        )

        val MARKS = listOf("bold", "italic", "underline", "strike", "code", "link", "textStyle", "note")

        /** The shape a highlight's id must have to be kept. */
        val NOTE_ID = Regex("^[A-Za-z0-9_-]{1,40}$")

        private val HEX = Regex("^#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})$")
        private val RGB = Regex("^rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(,\\s*[0-9.]+%?\\s*)?\\)$")

        private val LEAVES = setOf("horizontalRule", "hardBreak", "pageBreak")

        /** The block kinds that end a line when flattened to text. */
        private val LINE_ENDED = setOf("paragraph", "heading", "codeBlock", "tableCell", "tableHeader", "listItem")

        /** The shape of an artifact id: one of the known prefixes, a dash, a number. */
        val ARTIFACT = Regex("^(IMAGE|TASK|SAVED|DESIGN)-[0-9]{1,18}$")

        /** Reads "#fff", "#ffffff", "rgb(...)" or "rgba(...)" as "#rrggbb", or null. */
        fun colour(asked: String?): String? {
            asked ?: return null
            val value = asked.trim().lowercase()
            HEX.matchEntire(value)?.let { hex ->
                val digits = hex.groupValues[1]
                // Each of three digits is doubled, so "#f0a" becomes "#ff00aa"; the value was
                // lowercased first, so "#F0A" gives the same.
                val long = if (digits.length == 3) digits.map { "$it$it" }.joinToString("") else digits
                return "#$long"
            }
            val rgb = RGB.matchEntire(value) ?: return null
            val parts = (1..3).map { rgb.groupValues[it].toInt() }
            // The pattern allows three digits, so 256 to 999 match it and are refused here;
            // rgb(255, 0, 16) gives "#ff0010".
            if (parts.any { it > 255 }) return null
            // Locale.ROOT keeps the hex digits the same whatever the server's locale.
            return "#" + parts.joinToString("") { String.format(Locale.ROOT, "%02x", it) }
        }

        fun safeLink(href: String): Boolean {
            val lower = href.lowercase()
            return lower.startsWith("https://")
                || lower.startsWith("http://")
                || lower.startsWith("mailto:")
                // A path on this server, but not a protocol-relative address.
                || (lower.startsWith("/") && !lower.startsWith("//"))
                // A link within the same page.
                || lower.startsWith("#")
        }
    }
}
