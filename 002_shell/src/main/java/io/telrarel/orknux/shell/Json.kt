/*
 * Wraps one shared Jackson ObjectMapper so callers can build empty object and array nodes, parse
 * text into a tree, and write trees compactly or pretty-printed.
 */
package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

/** The single Jackson surface the rest of the shell talks to. */
object Json {
    val mapper: ObjectMapper = ObjectMapper()

    fun obj(): ObjectNode = mapper.createObjectNode()
    fun arr(): ArrayNode = mapper.createArrayNode()

    /**
     * readTree throws on malformed JSON rather than returning null.
     */
    fun parse(text: String): JsonNode = mapper.readTree(text)
    fun write(node: JsonNode): String = mapper.writeValueAsString(node)
    fun pretty(node: JsonNode): String = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node)
}
