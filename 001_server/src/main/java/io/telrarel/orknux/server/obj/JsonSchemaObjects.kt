package io.telrarel.orknux.server.obj

import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Builds the property list of an object by reading a JSON Schema.
 *
 * A JSON Schema and a payload are both JSON, so a payload example is easily
 * passed where its schema was wanted. Such text is refused: its root neither
 * says `"type": "object"` nor lists `"properties"`.
 */
object JsonSchemaObjects {

    /**
     * Returns the top-level properties; nesting deeper than maxDepth comes back with no fields,
     * and refs stop resolving after maxDepth hops.
     */
    fun read(schema: String, maxDepth: Int): List<InlineProperty> {
        // Any parse failure, including empty text, is reported the same way as text that is not
        // JSON.
        val root = runCatching { mapper.readTree(schema) }.getOrNull()
            ?: throw ObjectSchemaUnreadableException("The text is not JSON.")

        if (!root.isObject) {
            throw ObjectSchemaUnreadableException("A JSON Schema is a JSON object.")
        }

        val rootType = root.typeOf()
        // A root with properties but no type is still read as an object, so an untyped schema
        // passes.
        if (rootType != "object" && !root.has("properties")) {
            val reason = if (rootType != null)
                "The schema describes a $rootType, not an object."
            else
                "Not a JSON Schema: nothing at the root says \"type\": \"object\" " +
                    "or lists \"properties\". A payload is not its schema."
            throw ObjectSchemaUnreadableException(reason)
        }

        val reading = Reading(root = root, maxDepth = maxDepth)
        val fields = reading.propertiesOf(root, depth = 0)
        // A schema that passes the root check but lists no usable properties is refused here
        // rather than producing an empty object.
        if (fields.isEmpty()) {
            throw ObjectSchemaUnreadableException("The schema names no properties.")
        }

        return fields
    }

    private val mapper = JsonMapper.builder().build()
    private const val DESCRIPTION_LIMIT = 500

    /** One pass over a schema, holding the root that refs resolve against. */
    private class Reading(private val root: JsonNode, private val maxDepth: Int) {

        fun propertiesOf(node: JsonNode, depth: Int): List<InlineProperty> {
            // Only a property map under "properties" is read; a non-object there yields no fields.
            val properties = node.resolveRef().path("properties")
            if (!properties.isObject) return emptyList()

            // Shared across one properties map only, so nested objects may reuse the same names.
            val taken = mutableSetOf<String>()
            return properties.properties().map { (key, schema) ->
                propertyOf(key = key, name = usable(key, taken), node = schema.resolveRef(), depth = depth)
            }
        }

        // Keys that sanitise to the same name get a numeric suffix, so none overwrites
        // another; the description still names the original key.
        private fun usable(key: String, taken: MutableSet<String>): String {
            // Every character outside letters, digits and underscore becomes "_", so "first-name"
            // reads as "first_name"; an empty key becomes "_".
            var base = key.replace(UNUSABLE, "_").ifEmpty { "_" }
            // A leading digit is prefixed, so "2fa" reads as "_2fa".
            if (base.first().isDigit()) base = "_$base"

            var name = base
            var n = 2
            // The first clash gets "_2", then "_3": two keys "a-b" and "a b" become "a_b" and
            // "a_b_2".
            while (!taken.add(name)) name = "${base}_${n++}"
            return name
        }

        private fun propertyOf(key: String, name: String, node: JsonNode, depth: Int): InlineProperty {
            val said = node.path("description").takeIf { it.isString }?.asText()
            // The original key is added only when it was renamed, and the whole note is cut to
            // DESCRIPTION_LIMIT characters.
            val note = when {
                name == key -> said
                else -> listOfNotNull(said, "JSON key: $key").joinToString(" ")
            }?.take(DESCRIPTION_LIMIT)

            return when (node.typeOf()) {
                "object" -> InlineProperty(
                    name = name,
                    kind = PropertyKind.OBJECT,
                    description = note,
                    properties = recurse(node, depth + 1)
                )

                "array" -> {
                    val items = node.path("items").resolveRef()
                    // Items with properties but no type are taken as objects, as at the top level.
                    val itemType = items.typeOf() ?: if (items.path("properties").isObject) "object" else null
                    when (itemType) {
                        "object" -> InlineProperty(
                            name = name,
                            kind = PropertyKind.ARRAY,
                            elementKind = PropertyKind.OBJECT,
                            description = note,
                            properties = recurse(items, depth + 1)
                        )

                        "string", "number", "integer", "boolean", "array" -> InlineProperty(
                            name = name,
                            kind = PropertyKind.ARRAY,
                            elementKind = itemType!!.kind(),
                            description = note
                        )

                        else -> InlineProperty(
                            name = name,
                            kind = PropertyKind.ARRAY,
                            elementKind = PropertyKind.STRING,
                            description = note
                        )
                    }
                }

                "string", "number", "integer", "boolean" -> InlineProperty(
                    name = name,
                    kind = node.typeOf()!!.kind(),
                    description = note
                )

                // No known type: a node that lists properties is still an object.
                else -> {
                    if (node.path("properties").isObject) {
                        InlineProperty(
                            name = name,
                            kind = PropertyKind.OBJECT,
                            description = note,
                            properties = recurse(node, depth + 1)
                        )
                    } else {
                        InlineProperty(
                            name = name,
                            kind = PropertyKind.STRING,
                            description = note
                        )
                    }
                }
            }
        }

        /** The fields of a nested node, or none once [depth] is past [maxDepth]. */
        private fun recurse(node: JsonNode, depth: Int): List<InlineProperty> {
            // With maxDepth 0, a top-level object property still appears but with no fields.
            if (depth > maxDepth) {
                return emptyList()
            }
            return propertiesOf(node, depth)
        }

        /**
         * Follows `#/...` refs within the same document. A ref that points elsewhere,
         * cannot be found, or goes past the hop limit stands for a plain object.
         */
        private fun JsonNode.resolveRef(hops: Int = 0): JsonNode {
            val ref = path("\$ref").takeIf { it.isString }?.asText() ?: return this
            // The hop check uses maxDepth too, so a ref cycle ends as a plain object instead of
            // looping.
            if (hops > maxDepth || !ref.startsWith("#/")) {
                return mapper.createObjectNode().put("type", "object")
            }
            var target: JsonNode = root
            for (segment in ref.removePrefix("#/").split('/')) {
                // Segments are unescaped as JSON Pointer does, "~1" before "~0", so "~01" reads as
                // "~1" and not "/".
                target = target.path(segment.replace("~1", "/").replace("~0", "~"))
            }
            if (target.isMissingNode) return mapper.createObjectNode().put("type", "object")
            return target.resolveRef(hops + 1)
        }
    }

    private fun String.kind(): PropertyKind = when (this) {
        "string" -> PropertyKind.STRING
        "number", "integer" -> PropertyKind.NUMBER
        "boolean" -> PropertyKind.BOOLEAN
        "array" -> PropertyKind.ARRAY
        else -> PropertyKind.STRING
    }

    /** A type array names its first non-null entry, so `["string", "null"]` reads as a string. */
    private fun JsonNode.typeOf(): String? {
        val node = path("type")
        return when {
            node.isString -> node.asText()
            // Entries are read as text, so a type array of only "null" gives null and falls to the
            // untyped branches.
            node.isArray -> node.values().map { it.asText() }.firstOrNull { it != "null" }
            else -> null
        }
    }

    /** Characters a property name may not hold. */
    private val UNUSABLE = Regex("[^A-Za-z0-9_]")
}
