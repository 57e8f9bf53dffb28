package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.NodeBinding
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Reads a step's mappings and evaluates them against the output handed to the step (its scope) and
 * the run's trigger payload. A reference names a value by path: `trigger.x` reads the payload,
 * `a.b` reads the scope (`input` alone is the whole scope). A value is text whose `{{path}}`
 * placeholders are filled the same way. `variables.<id>` is settled by [StepVariables].
 */
@Component
class NodeExpressions(
    private val mapper: ObjectMapper,
    private val variables: StepVariables,
) {
    /** The step's mappings by name, in the order they were drawn, with workspace variables filled in. */
    fun mappingsOf(step: ExecutionStep): Map<String, NodeBinding> {
        // Absent or unparsable mappings give no mappings.
        val drawn = parse(step.mappings) ?: return emptyMap()
        val bindings = linkedMapOf<String, NodeBinding>()
        // A mapping without a name is dropped. A repeated name keeps its first place but takes the
        // later mapping.
        drawn.values().forEach { mapping ->
            val name = mapping.path("name").stringValue(null) ?: return@forEach
            bindings[name] = NodeBinding(
                expression = mapping.path("expression").stringValue(null).orEmpty(),
                reference = mapping.path("mode").stringValue(null) == MappingMode.REFERENCE.name,
            )
        }
        return variables.resolved(step, bindings)
    }

    /** The text as JSON, or null when it is blank or no JSON. */
    fun parse(text: String?): JsonNode? =
        text?.takeIf { it.isNotBlank() }?.let { runCatching { mapper.readTree(it) }.getOrNull() }

    /** The binding's value as JSON text: a reference's value, or the filled text as written (a typed variable's value as is). */
    fun jsonOf(binding: NodeBinding, scope: JsonNode?, trigger: JsonNode?): String =
        if (binding.reference) lookup(binding.expression, scope, trigger)?.let { mapper.writeValueAsString(it) } ?: "null"
        else filled(binding, scope, trigger)

    /** The binding's value as plain text: a text value without quotes, anything else as JSON. */
    fun textOf(binding: NodeBinding, scope: JsonNode?, trigger: JsonNode?): String =
        if (binding.reference) textOfNode(lookup(binding.expression, scope, trigger))
        else filled(binding, scope, trigger)

    /** [text] under [outputName], or the text itself when the node names no output. */
    fun named(outputName: String?, text: String): String =
        if (outputName.isNullOrBlank()) text else mapper.writeValueAsString(mapOf(outputName to text))

    /** The JSON [json] under [outputName], or as it is when the node names no output. */
    fun namedJson(outputName: String?, json: String): String {
        if (outputName.isNullOrBlank()) return json
        val wrapped = mapper.createObjectNode()
        // Text that is not JSON is kept as a JSON string.
        wrapped.set(outputName, parse(json) ?: mapper.stringNode(json))
        return mapper.writeValueAsString(wrapped)
    }

    /** The step's [input] carried on with [json] added under [outputName]; just [json] when the node names no output. */
    fun alongsideJson(outputName: String?, json: String, input: String?): String {
        if (outputName.isNullOrBlank()) return json
        // Only an object input is carried on; an array, a scalar or non-JSON input is dropped.
        // With input {"a":1}, name "b" and json "2", the result is {"a":1,"b":2}; a name already
        // in the input is overwritten.
        val carried = (parse(input) as? ObjectNode)?.deepCopy() ?: mapper.createObjectNode()
        carried.set(outputName, parse(json) ?: mapper.stringNode(json))
        return mapper.writeValueAsString(carried)
    }

    private fun filled(binding: NodeBinding, scope: JsonNode?, trigger: JsonNode?): String =
        Placeholders.filled(binding.expression) { name ->
            binding.placeholders?.get(name) ?: textOfNode(lookup(name, scope, trigger))
        }

    private fun lookup(path: String, scope: JsonNode?, trigger: JsonNode?): JsonNode? {
        val parts = path.trim().split('.').filter { it.isNotEmpty() }
        // A blank path, or one of dots only, is the whole scope.
        if (parts.isEmpty()) return scope
        var (at, rest) = when {
            parts[0] == TRIGGER -> trigger to parts.drop(1)
            // "input" stands for the scope only when the scope has no "input" field. Given
            // {"input":{"x":1}}, "input.x" reads that field and gives 1.
            parts[0] == INPUT && scope?.has(INPUT) != true -> scope to parts.drop(1)
            else -> scope to parts
        }
        for (part in rest) {
            val node = at ?: return null
            // In an array only a numeric part indexes; any other part, or a step past a missing
            // value, gives null.
            at = if (node.isArray) part.toIntOrNull()?.let { node.get(it) } else node.get(part)
        }
        return at?.takeIf { !it.isMissingNode }
    }

    private fun textOfNode(node: JsonNode?): String = when {
        // A missing or JSON-null value reads as empty text.
        node == null || node.isNull -> ""
        node.isString -> node.stringValue()
        else -> mapper.writeValueAsString(node)
    }

    private companion object {
        const val TRIGGER = "trigger"
        const val INPUT = "input"
    }
}
