package io.telrarel.orknux.server.design

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Reads and writes wireframe documents: a JSON list of elements, either bare or under "elements".
 */
class WireframeDocument(
    private val mapper: ObjectMapper,
) {
    /** The elements a stored document holds, read leniently. */
    fun stored(document: String?): List<WireframeElement> = read(document, lenient = true)

    /** Decodes a document; a blank document, or an object without "elements", holds no elements. */
    fun read(document: String?, lenient: Boolean = false): List<WireframeElement> {
        if (document.isNullOrBlank()) return emptyList()
        val tree =
            try {
                mapper.readTree(document)
            } catch (_: Exception) {
                throw WireframeDocumentInvalidException("it is not JSON")
            }
        // A bare list is used as is; an object counts only when its "elements" is a list.
        val list = if (tree.isArray) tree else tree.takeIf { it.isObject && it.path("elements").isArray }?.path("elements")
        if (list == null) {
            // An object with no "elements" key is an empty document; one whose "elements" is
            // present but not a list is refused.
            if (tree.isObject && tree.path("elements").isMissingNode) return emptyList()
            throw WireframeDocumentInvalidException("elements has to be a list")
        }
        return elements(list, lenient)
    }

    /** Decodes a JSON list of elements, keeping their ids unique. */
    fun elements(list: JsonNode, lenient: Boolean = false): List<WireframeElement> {
        if (!list.isArray) throw WireframeDocumentInvalidException("elements has to be a list")
        val taken = linkedSetOf<String>()
        return list.mapIndexed { at, node ->
            val made = element(node, at, taken, lenient)
            // Added only after the element is built, so a generated id also counts as taken for
            // later elements.
            taken.add(made.id)
            made
        }
    }

    /** One element, checked and with its id, width and height resolved. */
    fun element(node: JsonNode, at: Int, taken: Set<String>, lenient: Boolean = false): WireframeElement {
        if (!node.isObject) throw WireframeDocumentInvalidException("element ${at + 1} is not an object")
        val asked = text(node.path("type"))
        val type = WireframeElementType.byKey(asked) ?: throw WireframeDocumentInvalidException(
            "element ${at + 1} has type ${asked ?: "(none)"}, which is not one of ${WireframeElementType.entries.joinToString(", ") { it.key }}",
        )
        val id = text(node.path("id"))?.trim()?.ifEmpty { null }
        if (id != null && id.length > 64) throw WireframeDocumentInvalidException("element ${at + 1} has an id longer than 64 characters")
        // Ids are compared after trimming, so " a" and "a" clash.
        if (id != null && id in taken) throw WireframeDocumentInvalidException("two elements have the id $id")

        val words = text(node.path("text"))
        if (words != null && words.length > 2000) throw WireframeDocumentInvalidException("element ${id ?: at + 1} has more than 2000 characters of text")

        val w = number(node, "w", at, 100)
        // Line-like types default to height 0 and may keep 0 or a negative height; box types
        // default to 40 and are raised to at least 1.
        val h = number(node, "h", at, if (type.box) 40 else 0)
        return WireframeElement(
            id = id ?: freshId(taken),
            type = type,
            x = number(node, "x", at, 0),
            y = number(node, "y", at, 0),
            w = if (type.box) w.coerceAtLeast(1) else w,
            // A note is at least as tall as its text needs at its width.
            h = if (type == WireframeElementType.NOTE) {
                // A width below 1 is measured as 1, so the text height is never asked for at zero
                // width.
                maxOf(h.coerceAtLeast(1), WireframeNotes.heightFor(words, w.coerceAtLeast(1)))
            } else if (type.box) {
                h.coerceAtLeast(1)
            } else {
                h
            },
            text = words?.ifEmpty { null },
            props = props(node.path("props"), id ?: "${at + 1}", lenient),
        )
    }

    /** The written form of a document, as an object with an "elements" list. */
    fun write(elements: List<WireframeElement>): String =
        mapper.writeValueAsString(mapOf("elements" to elements.map { shown(it) }))

    /** One element as a map; text and props are left out when absent or empty. */
    fun shown(element: WireframeElement): Map<String, Any?> =
        buildMap {
            put("id", element.id)
            put("type", element.type.key)
            put("x", element.x)
            put("y", element.y)
            put("w", element.w)
            put("h", element.h)
            element.text?.let { put("text", it) }
            if (element.props.isNotEmpty()) put("props", element.props)
        }

    /**
     * One element with a change applied and read back. A scalar given under props replaces the
     * one before, a null removes it. The id is kept whatever was asked.
     */
    fun changed(element: WireframeElement, change: JsonNode, others: Set<String>): WireframeElement {
        val merged = mapper.createObjectNode()
        mapper.valueToTree<ObjectNode>(shown(element)).properties().forEach { (key, value) -> merged.set(key, value) }
        // Keys from the change overwrite the element's own; props are skipped here and merged key
        // by key below.
        change.properties().forEach { (key, value) -> if (key != "props") merged.set(key, value) }
        val props = element.props.toMutableMap()
        change.path("props").takeIf { it.isObject }?.properties()?.forEach { (key, value) ->
            if (value.isNull) props.remove(key) else props[key] = scalar(value)
        }
        // Props are written back whole, so the merged node holds the old props with the change
        // applied rather than only the new keys.
        merged.set("props", mapper.valueToTree(props))
        // Set after the change is copied in, so an id in the change can never replace the
        // element's own.
        merged.put("id", element.id)
        // Every field goes back through element, so the merged element is checked like a new one;
        // at 0 means errors name it as element 1.
        return element(merged, at = 0, taken = others)
    }

    private fun props(node: JsonNode, of: String, lenient: Boolean): Map<String, Any?> {
        if (node.isMissingNode || node.isNull) return emptyMap()
        if (!node.isObject) throw WireframeDocumentInvalidException("element $of has props that are not an object")
        val kept = linkedMapOf<String, Any?>()
        node.properties().forEach { (key, value) ->
            if (value.isValueNode && !value.isNull) kept[key] = scalar(value)
        }
        if (kept.size > 20) throw WireframeDocumentInvalidException("element $of has more than 20 props")
        return WireframeStyle.checked(kept, of, lenient)
    }

    /** A JSON value as a boolean, long, double, string or null. */
    private fun scalar(value: JsonNode): Any? =
        when {
            value.isBoolean -> value.booleanValue()
            value.isIntegralNumber -> value.longValue()
            value.isNumber -> value.doubleValue()
            value.isNull -> null
            else -> text(value) ?: value.toString()
        }

    /** A number or numeric string, rounded to a whole pixel and kept within 100000 either way. */
    private fun number(node: JsonNode, field: String, at: Int, otherwise: Int): Int {
        val value = node.path(field)
        if (value.isMissingNode || value.isNull) return otherwise
        val read =
            when {
                value.isNumber -> value.doubleValue()
                // Numeric strings such as " 12.5 " are accepted and trimmed.
                value.isString -> value.stringValue()?.trim()?.toDoubleOrNull()
                else -> null
            }
        if (read == null || read.isNaN() || read.isInfinite()) {
            throw WireframeDocumentInvalidException("element ${at + 1} has $field $value, which is not a number")
        }
        // The range is checked before rounding, so 100000.4 passes and rounds to 100000, while
        // 100000.6 is refused.
        if (read > 100_000 || read < -100_000) {
            throw WireframeDocumentInvalidException("element ${at + 1} has $field $read, past 100000 pixels")
        }
        return read.roundToInt()
    }

    private fun text(node: JsonNode): String? =
        when {
            node.isString -> node.stringValue()
            // A number or boolean given where text is expected is read as its text, so an id of 7
            // becomes "7".
            node.isNumber || node.isBoolean -> node.asText()
            else -> null
        }

    private fun freshId(taken: Set<String>): String {
        // Retries until the id is not taken; a clash is unlikely with 8 hex digits but is still
        // checked.
        var made: String
        do {
            // "e" followed by the first 8 hex digits of a random UUID
            made = "e" + UUID.randomUUID().toString().replace("-", "").take(8)
        } while (made in taken)
        return made
    }
}
