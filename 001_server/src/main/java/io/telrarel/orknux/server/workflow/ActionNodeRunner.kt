package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.action.ActionSubtype
import io.telrarel.orknux.server.action.FunctionCaller
import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.action.WorkflowActionRepository
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.action.label
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.LogLevel
import io.telrarel.orknux.workflow.execution.NodeBinding
import io.telrarel.orknux.workflow.execution.NodeKind
import io.telrarel.orknux.workflow.execution.NodeRunner
import io.telrarel.orknux.workflow.execution.RunLogger
import io.telrarel.orknux.workflow.execution.StepFailedException
import io.telrarel.orknux.workflow.execution.StepResult
import io.telrarel.orknux.workflow.execution.StepStatus
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import io.telrarel.orknux.workflow.script.ScriptResult
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper
import java.time.OffsetDateTime

/**
 * Runs an ACTION step whose action calls a function: each of the function's parameters takes the
 * node's mapping of that name, else the action's own mapping (a reference such as `trigger.n`, or a
 * text with placeholders), else its default; the function runs
 * through the script runner and what it returns is the step's output. A function that timed out
 * may be tried again; one that failed otherwise fails the step.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
class ActionNodeRunner(
    private val actions: WorkflowActionRepository,
    private val functions: WorkflowFunctionRepository,
    private val caller: FunctionCaller,
    private val executions: WorkflowExecutionRepository,
    private val expressions: NodeExpressions,
    private val runLog: RunLogger,
    private val mapper: ObjectMapper,
) : NodeRunner {
    override fun supports(kind: NodeKind) = kind == NodeKind.ACTION

    override fun run(step: ExecutionStep, input: String?, trigger: String?): StepResult {
        val actionId = step.actionId ?: return StepResult(StepStatus.SKIPPED, "${step.name} names no action, so nothing was done.")
        val action = actions.findByIdOrNull(actionId) ?: throw StepFailedException(step.nodeKey, "${step.name}: its action (id $actionId) is gone")
        if (action.subtype != ActionSubtype.FUNCTION) {
            throw StepFailedException(step.nodeKey, "${action.name} is a ${label(action.subtype)} action, and this server runs function actions only")
        }
        val function = action.functionId?.let { functions.findByIdOrNull(it) }
            ?: throw StepFailedException(step.nodeKey, "${action.name} names no function that is still here")
        val run = executions.findByIdOrNull(step.executionId)
            ?: throw StepFailedException(step.nodeKey, "${step.name} cannot find the run it belongs to", retryable = true)

        val drawn = expressions.mappingsOf(step)
        val scope = expressions.parse(input)
        val triggered = expressions.parse(trigger)
        val arguments = function.params.map { param ->
            val binding = drawn[param.name] ?: action.mappings.firstOrNull { it.argument == param.name }
                ?.let { NodeBinding(it.expression, reference = !Placeholders.mentions(it.expression)) }
            when {
                binding == null || binding.expression.isBlank() -> param.defaultJson ?: "null"
                binding.reference -> expressions.jsonOf(binding, scope, triggered)
                else -> {
                    val text = expressions.textOf(binding, scope, triggered)
                    // Text is a JSON string for a text parameter; any other kind takes the text as the JSON it holds.
                    if (param.type == ValueType.STRING) mapper.writeValueAsString(text) else expressions.parse(text)?.toString() ?: mapper.writeValueAsString(text)
                }
            }
        }
        val now = OffsetDateTime.now()
        val context = mapper.writeValueAsString(
            mapOf(
                "now" to now.toString(), "timestamp" to now.toInstant().toEpochMilli(), "workspaceId" to run.workspaceId,
                "executionId" to run.id, "nodeKey" to step.nodeKey,
            ),
        )
        return when (val result = caller.call(function, arguments, context, run.workspaceId)) {
            is ScriptResult.Returned -> {
                result.logs.forEach { runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${function.name}: $it") }
                runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${function.name} returned in ${result.durationMillis} ms")
                StepResult(StepStatus.COMPLETED, expressions.alongsideJson(step.outputName, result.json ?: "null", input))
            }
            is ScriptResult.Failed -> {
                result.logs.forEach { runLog.write(step.executionId, step.nodeKey, LogLevel.WARN, "${function.name}: $it") }
                throw StepFailedException(step.nodeKey, "${function.name} failed: ${result.reason}", retryable = result.timedOut)
            }
        }
    }
}
