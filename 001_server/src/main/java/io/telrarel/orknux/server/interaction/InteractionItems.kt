package io.telrarel.orknux.server.interaction

import tools.jackson.databind.json.JsonMapper

/** Stores a fill request's items as JSON and reads them back. */
object InteractionItems {

    /** The items as JSON, or null when there are none. */
    fun encode(items: List<InteractionItem>): String? {
        // An empty list is stored as null, so that decode can treat null and empty as the same
        // thing.
        if (items.isEmpty()) {
            return null
        }

        return json.writeValueAsString(
            items.map { item ->
                mapOf(
                    "name" to item.name,
                    "kind" to item.kind,
                    "description" to item.description,
                )
            },
        )
    }

    /** The stored items, or empty when there are none or they cannot be read. */
    fun decode(text: String?): List<InteractionItem> {
        // Null or blank text reads as no items.
        if (text.isNullOrBlank()) {
            return emptyList()
        }

        // Text that cannot be parsed yields an empty list instead of failing the read. A missing
        // name does too, because reading it then throws and the whole list is dropped.
        return runCatching {
            // values() also walks the values of a JSON object, not just array elements. kind and
            // description are kept only when they are JSON strings.
            json.readTree(text).values().map { node ->
                InteractionItem(
                    name = node.path("name").stringValue(),
                    kind = node.path("kind").takeIf { it.isString }?.stringValue(),
                    description = node.path("description").takeIf { it.isString }?.stringValue(),
                )
            }
        }.getOrDefault(emptyList())
    }

    private val json: JsonMapper = JsonMapper.builder().build()
}
