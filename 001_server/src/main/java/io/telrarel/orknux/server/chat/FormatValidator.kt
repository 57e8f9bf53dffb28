package io.telrarel.orknux.server.chat

import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * Checks a text the agent wrote against the format it says it is in (`json`, or anything else read
 * as plain text), for `validate_format`: the agent learns where its JSON breaks before it hands it on.
 */
@Component
class FormatValidator(private val mapper: ObjectMapper) {

    /** The verdict on the `text` of [arguments] in its `format`, as a JSON object with `valid` and, where not, `error`. */
    fun check(arguments: String): String {
        val args = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()
            ?: return mapper.writeValueAsString(mapOf("valid" to false, "error" to "The arguments were not a JSON object"))
        val text = args.path("text").asString("")
        val format = args.path("format").asString("json").lowercase()
        // Only JSON is parsed; any other format passes as valid without a check.
        if (format != "json") return mapper.writeValueAsString(mapOf("valid" to true))
        val failure = runCatching { mapper.readTree(text) }.exceptionOrNull()
        // The parser's own message goes back, so the agent sees why its text failed.
        return mapper.writeValueAsString(if (failure == null) mapOf("valid" to true) else mapOf("valid" to false, "error" to failure.message))
    }
}
