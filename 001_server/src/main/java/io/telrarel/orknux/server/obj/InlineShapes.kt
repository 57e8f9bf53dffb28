/*
 * Converts a compound property's inline shape between a list of InlineProperty and JSON text, and
 * collects the object ids the shape references. read turns a JSON array of objects into the list
 * recursively, filling in defaults for bad fields instead of failing. write emits the same field
 * names that read looks for. references walks the list to any depth.
 */
package io.telrarel.orknux.server.obj

import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.ArrayNode

/** Reads/writes [ObjectProperty.inlineProperties] (JSON text) — the inline shape of a compound
 *  property. */
object InlineShapes {
    /** Maximum nesting depth of an inline shape. */
    const val MAX_DEPTH = 5

    private val mapper = JsonMapper.builder().build()

    fun read(json: String?): List<InlineProperty>? {
        if (json.isNullOrBlank()) return null
        // Malformed JSON is swallowed and reported as null, the same as a missing shape; a root
        // that is not an array, such as an object, also gives null.
        val root = runCatching { mapper.readTree(json) }.getOrNull() ?: return null
        return if (root.isArray) readAll(root) else null
    }

    /**
     * Each field falls back rather than throwing: a missing name becomes "", an unknown kind
     * becomes STRING, and refObjectId is kept only when it is a positive JSON number, so "7" as
     * text or 0 yields null. Nested properties are read recursively only when that field is an
     * array.
     */
    private fun readAll(array: JsonNode): List<InlineProperty> = array.values().map { node ->
        InlineProperty(
            name = node.path("name").asText(""),
            kind = PropertyKind.entries.find { it.name == node.path("kind").asText("") }
                ?: PropertyKind.STRING,
            refObjectId = node.path("refObjectId").takeIf { it.isNumber }?.asLong()?.takeIf { it > 0 },
            elementKind = PropertyKind.entries.find { it.name == node.path("elementKind").asText("") },
            description = node.path("description").let { if (it.isString) it.asText() else null },
            properties = node.path("properties").takeIf { it.isArray }?.let(::readAll),
        )
    }

    fun write(properties: List<InlineProperty>?): String? =
        properties?.let { mapper.writeValueAsString(writeAll(it)) }

    private fun writeAll(properties: List<InlineProperty>): ArrayNode {
        val array = mapper.createArrayNode()
        properties.forEach { p ->
            val o = array.addObject()
            o.put("name", p.name)
            o.put("kind", p.kind.name)
            // Null optional fields are left out rather than written as JSON null, and read treats
            // an absent field as null.
            p.refObjectId?.let { o.put("refObjectId", it) }
            p.elementKind?.let { o.put("elementKind", it.name) }
            p.description?.let { o.put("description", it) }
            p.properties?.let { o.set("properties", writeAll(it)) }
        }
        return array
    }

    /** Every refObjectId reachable through [properties] at any depth. Recursive, since compound
     *  sub-fields themselves nest within a shape. */
    fun references(properties: List<InlineProperty>?): Set<Long> = buildSet {
        // A null list adds nothing, which ends the recursion at leaves; duplicate ids collapse
        // into one entry in the set.
        properties?.forEach { p ->
            p.refObjectId?.let { add(it) }
            addAll(references(p.properties))
        }
    }
}
