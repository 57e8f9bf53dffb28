/*
 * Runs object-kind workflow nodes. Each field binding of the step is rendered against the chained
 * input and the trigger, then parsed as JSON and set under its field name. The finished object is
 * returned under the step's output name.
 */
package io.telrarel.orknux.server.obj

import io.telrarel.orknux.server.workflow.NodeExpressions
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.NodeKind
import io.telrarel.orknux.workflow.execution.NodeRunner
import io.telrarel.orknux.workflow.execution.StepResult
import io.telrarel.orknux.workflow.execution.StepStatus
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/** Runs an object node: builds a JSON object from its field bindings. */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
class ObjectNodeRunner(
    private val expressions: NodeExpressions,
    private val mapper: ObjectMapper
) : NodeRunner {

    override fun supports(kind: NodeKind) = kind == NodeKind.OBJECT

    override fun run(step: ExecutionStep, input: String?, trigger: String?): StepResult {
        val fields = expressions.mappingsOf(step)
        if (fields.isEmpty()) {
            // A node with no bindings is skipped rather than completed with an empty object.
            return StepResult(StepStatus.SKIPPED, "${step.name} has no fields, so there was nothing to make.")
        }

        val chained = expressions.parse(input)
        // This shadows the raw trigger parameter, so from here on trigger means the parsed form.
        val trigger = expressions.parse(trigger)

        val payload = mapper.createObjectNode()
        // A field whose value is not JSON is left out.
        for ((name, binding) in fields) {
            // Exceptions from jsonOf are caught too, so a failing binding drops only its own
            // field.
            val authored = runCatching {
                mapper.readTree(expressions.jsonOf(binding, chained, trigger))
            }.getOrNull() ?: continue
            payload[name] = authored
        }

        // The result is completed even when every field was dropped, which yields {} under the
        // output name.
        return StepResult(
            StepStatus.COMPLETED,
            expressions.namedJson(step.outputName, payload.toString())
        )
    }
}
