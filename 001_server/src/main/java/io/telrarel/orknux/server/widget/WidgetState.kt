package io.telrarel.orknux.server.widget

import java.time.OffsetDateTime
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Parsing a kind's JSON, shared between the kinds.
 */
object WidgetState {

    /**
     * One shared mapper, so each kind reads and builds state nodes the same way.
     */
    val json = JsonMapper.builder().build()

    /** The state in [text], or an empty object when it is not a JSON object. */
    fun read(text: String): ObjectNode =
        (json.readTree(text) as? ObjectNode) ?: json.createObjectNode()

    /** The instant [node] names under [field], or null when it names none or cannot be parsed. */
    fun moment(node: JsonNode, field: String): OffsetDateTime? =
        node.path(field).takeIf { it.isString }?.stringValue()?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
}
