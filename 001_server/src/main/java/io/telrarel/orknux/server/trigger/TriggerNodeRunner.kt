package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.workflow.NodeExpressions
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.NodeKind
import io.telrarel.orknux.workflow.execution.NodeRunner
import io.telrarel.orknux.workflow.execution.StepResult
import io.telrarel.orknux.workflow.execution.StepStatus
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

/** Runs a TRIGGER node, where a run starts: it hands on what the run was started with, under its output name when it has one. */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
class TriggerNodeRunner(private val expressions: NodeExpressions) : NodeRunner {
    override fun supports(kind: NodeKind) = kind == NodeKind.TRIGGER

    override fun run(step: ExecutionStep, input: String?, trigger: String?): StepResult =
        StepResult(StepStatus.COMPLETED, expressions.namedJson(step.outputName, input?.takeIf { it.isNotBlank() } ?: "{}"))
}
