package io.telrarel.orknux.server.chat

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Recognizes the signal a model gives when it needs a person: a call to one of the
 * [TOOLS] whose result is a JSON object with [STATUS] set to [PENDING].
 */
internal object AwaitingPerson {
    const val STATUS = "status"
    const val PENDING = "pending"

    /**
     * Built-in tools whose result can mean "a question for a person is now open";
     * this file only recognizes the signal.
     */
    val TOOLS: Set<String> = setOf("ask_person", "tools_request")

    /**
     * Both checks must pass: a pending-looking result from any tool outside TOOLS is ignored.
     */
    fun asked(tool: String, result: String): Boolean =
        tool in TOOLS && saidIn(result)

    fun saidIn(result: String): Boolean {
        val trimmed = result.trimStart()
        // Cheap pre-check before parsing the JSON
        if (!trimmed.startsWith("{") || PENDING !in trimmed) return false
        // Malformed JSON counts as not pending instead of throwing.
        val node: JsonNode = runCatching { mapper.readTree(trimmed) }.getOrNull() ?: return false
        val status = node.path(STATUS)
        // A missing status, or a non-string such as a number, is not pending.
        return status.isString && status.asString() == PENDING
    }

    private val mapper = ObjectMapper()
}
