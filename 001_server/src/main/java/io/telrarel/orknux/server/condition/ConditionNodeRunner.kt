package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.workflow.NodeExpressions
import io.telrarel.orknux.workflow.execution.EdgeBranch
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.LogLevel
import io.telrarel.orknux.workflow.execution.NodeKind
import io.telrarel.orknux.workflow.execution.NodeRunner
import io.telrarel.orknux.workflow.execution.RunLogger
import io.telrarel.orknux.workflow.execution.StepFailedException
import io.telrarel.orknux.workflow.execution.StepResult
import io.telrarel.orknux.workflow.execution.StepStatus
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

/**
 * Runs a condition node: asks its condition about the node's `value` mapping (else what it was
 * handed) and leaves by the YES or the NO edge. What it was handed flows on unchanged; with an
 * output name the answer is added under it.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
class ConditionNodeRunner(
    private val conditions: WorkflowConditionRepository,
    private val decide: Conditions,
    private val expressions: NodeExpressions,
    private val runLog: RunLogger,
) : NodeRunner {
    override fun supports(kind: NodeKind) = kind == NodeKind.CONDITION

    override fun run(step: ExecutionStep, input: String?, trigger: String?): StepResult {
        // A node with no condition is skipped, not failed, and its step passes no output on.
        val conditionId = step.conditionId
            ?: return StepResult(StepStatus.SKIPPED, "${step.name} names no condition, so nothing was checked.")
        val condition = conditions.findByIdOrNull(conditionId)
            ?: throw StepFailedException(step.nodeKey, "${step.name}: its condition (id $conditionId) is gone")
        // A `value` mapping is evaluated against the parsed input and trigger. Without one, the
        // whole input is checked as it came.
        val binding = expressions.mappingsOf(step)[VALUE]
        val value = if (binding == null) input else expressions.textOf(binding, expressions.parse(input), expressions.parse(trigger))
        // Any refusal while deciding fails the step under its node key, with the reason kept. This
        // covers a cycle, a missing member or a failed function.
        val holds = try {
            decide.holds(condition, value)
        } catch (refused: RuntimeException) {
            throw StepFailedException(step.nodeKey, "${step.name} could not check ${condition.name}: ${refused.message}")
        }
        // The node's own labels are used when set; otherwise "yes" or "no".
        val label = if (holds) step.yesLabel ?: "yes" else step.noLabel ?: "no"
        runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${step.name}: ${condition.name} answered $label")
        // Without an output name the input passes on unchanged, and a null input becomes "{}".
        val output = if (step.outputName.isNullOrBlank()) input ?: "{}" else expressions.alongsideJson(step.outputName, holds.toString(), input)
        return StepResult(StepStatus.COMPLETED, output, branch = if (holds) EdgeBranch.YES else EdgeBranch.NO)
    }

    private companion object {
        const val VALUE = "value"
    }
}
