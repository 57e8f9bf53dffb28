package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The one tool through which a brain calls a tool it holds that is not in its list of tools,
 * by that tool's exact name and with its arguments.
 */
object ToolRun {
    const val NAME = "tool_run"
    const val TOOL = "name"
    const val ARGUMENTS = "arguments"

    /** What this costs of a turn's window. */
    const val SLOTS = 1

    /** What the brain reads about this tool. */
    val SPEC = ToolSpec(
        name = NAME,
        description = "Calls one of your tools that is not in this list of tools - one you were granted, loaded or given since this conversation began - by its exact name, with its arguments. It runs exactly as calling that tool would. You are told when such a tool is yours and how it is called.",
        parameters = listOf(
            ToolParameterSpec(TOOL, "The tool's exact name.", required = true),
            ToolParameterSpec(
                ARGUMENTS,
                "The tool's arguments, as the JSON object it takes. {} where it takes none.",
                schema = mapOf("type" to "object"),
            ),
        ),
        summary = "call a tool you hold that is not in your list of tools, by name",
        returns = true,
    )

    private val json = ObjectMapper()

    /**
     * The call for the tool this one is standing in for — or the call unchanged, when it is not
     * a call of this tool or its arguments do not name another tool.
     *
     * Only one level is unwrapped: a call naming this tool again is returned as it came.
     */
    fun unwrap(call: ToolCall): ToolCall {
        if (call.name != NAME) return call
        // Blank arguments are read as an empty object, so they fall through to the refusal-worthy
        // "no name" case; unparseable JSON returns the call unchanged.
        val node = runCatching { json.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull() ?: return call
        // A name given as a number or object counts as no name; surrounding spaces are dropped, so
        // " x " runs the tool x.
        val name = node.path(TOOL).takeIf { it.isString }?.stringValue()?.trim().orEmpty()
        // Returning the call still named tool_run lets the caller answer it with refusal instead
        // of recursing.
        if (name.isEmpty() || name == NAME) return call // no name, or this tool naming itself
        val arguments = node.path(ARGUMENTS).let {
            when {
                // Absent or null arguments become "{}" so the inner tool always receives a JSON
                // object text.
                it.isMissingNode || it.isNull -> "{}"
                // Arguments may arrive already serialized as a string; that string is passed on as
                // it stands, not re-parsed.
                it.isString -> it.stringValue().trim().ifEmpty { "{}" }
                else -> json.writeValueAsString(it)
            }
        }
        // The id is kept so the result pairs with the brain's original tool_run call.
        return ToolCall(call.id, name, arguments)
    }

    /**
     * One tool described as text: its name, what it does, and its arguments as a JSON schema.
     */
    fun described(spec: ToolSpec): String {
        val arguments = spec.parameters
            .associateTo(linkedMapOf()) { it.name to it.declared() }
        val schema = linkedMapOf<String, Any?>("type" to "object", "properties" to arguments)
        // The "required" key is written only when some parameter is required, so an empty list
        // never appears.
        spec.parameters.filter { it.required }.takeIf { it.isNotEmpty() }
            ?.let { schema["required"] = it.map { p -> p.name } }
        return "${spec.name}\n${spec.description.trim()}\nArguments: ${json.writeValueAsString(schema)}"
    }

    /** What the brain is told when it calls this without saying what to run. */
    fun refusal(call: ToolCall): String = json.writeValueAsString(
        mapOf(
            "error" to "Say which tool to run: $TOOL is its exact name and $ARGUMENTS the JSON object it takes.",
        ),
    )
}
