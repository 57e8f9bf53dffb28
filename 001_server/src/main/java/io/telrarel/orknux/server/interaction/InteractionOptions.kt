package io.telrarel.orknux.server.interaction

import tools.jackson.databind.json.JsonMapper

/**
 * Encode/decode the [InteractionOption] list held as JSON text. Malformed text is treated as
 * "no options" rather than crashing. Stateless, so one shared [JsonMapper] serves every call.
 */
internal object InteractionOptions {

    /**
     * Built once and reused by every encode and decode call.
     */
    private val json = JsonMapper.builder().build()

    /**
     * Absent style or description is written as JSON null; decode reads only string nodes, so null
     * round-trips back to null.
     */
    fun encode(options: List<InteractionOption>): String =
        json.writeValueAsString(
            options.map { mapOf("id" to it.id, "label" to it.label, "style" to it.style, "description" to it.description) }
        )

    /**
     * Any exception while parsing empties the whole list, so one bad entry drops every option
     * rather than just itself.
     */
    fun decode(text: String): List<InteractionOption> = runCatching {
        // values() walks the elements of the top-level node, so the text is expected to be a JSON
        // array.
        json.readTree(text).values().map { node ->
            InteractionOption(
                id = node.path("id").stringValue(),
                label = node.path("label").stringValue(),
                style = node.path("style").takeIf { it.isString }?.stringValue(),
                description = node.path("description").takeIf { it.isString }?.stringValue()
            )
        }
    }.getOrDefault(emptyList())

    /** Just the ids. */
    fun ids(text: String): Set<String> = decode(text).map { it.id }.toSet()
}
