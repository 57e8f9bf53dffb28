package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import tools.jackson.databind.JsonNode
import kotlin.math.floor

/**
 * Prefixes the tool name with the given key, so "run" under key "git" becomes "git_run"; only
 * name, description and required flag of each param carry over.
 */
fun EmbeddedTool.spec(key: String): ToolSpec = ToolSpec(
    name = "${key}_$name",
    description = description,
    parameters = params.map { ToolParameterSpec(it.name, it.description, it.required) },
    summary = summary,
    readOnly = readOnly,
)

/** Integer from an integral number, a whole-valued number or a numeric string; null otherwise. */
internal fun wholeNumber(node: JsonNode): Int? = when {
    node.isIntegralNumber -> node.intValue()
    // A whole-valued double such as 3.0 becomes 3, while 2.5 gives null.
    node.isNumber -> node.doubleValue().let { if (it == floor(it)) it.toInt() else null }
    // Surrounding whitespace is ignored, so " 42 " gives 42.
    node.isTextual -> node.stringValue().trim().toIntOrNull()
    else -> null
}
