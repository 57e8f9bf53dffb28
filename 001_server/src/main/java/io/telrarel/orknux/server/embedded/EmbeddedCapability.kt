package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.workflow.script.ScriptResult
import kotlin.math.floor
import tools.jackson.databind.JsonNode

/**
 * Built-in functions, grouped.
 */
interface EmbeddedCapability {
    val key: String
    val name: String
    fun tools(): List<EmbeddedTool>

    /**
     * Capabilities without functions need not override this.
     */
    fun functions(): List<EmbeddedFunction> = emptyList()

    /**
     * sessionId is null when a call runs outside any session.
     */
    fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?): String

    /** By default ignores [holds] and runs as the four-argument form does. */
    fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?, holds: (String) -> Boolean): String =
        run(name, arguments, workspaceId, sessionId)

    /** Calls a function with positional arguments; null when the capability offers none. */
    fun call(name: String, arguments: List<String>, workspaceId: Long, sessionId: Long?): ScriptResult? = null
}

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
