package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.workflow.execution.ExecutionService
import io.telrarel.orknux.workflow.execution.ExecutionStatus
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.ExecutionTrigger
import io.telrarel.orknux.workflow.execution.GraphVersion
import io.telrarel.orknux.workflow.execution.LogLevel
import io.telrarel.orknux.workflow.execution.NodeKind
import io.telrarel.orknux.workflow.execution.NodeRunner
import io.telrarel.orknux.workflow.execution.RunLogger
import io.telrarel.orknux.workflow.execution.StartExecutionInput
import io.telrarel.orknux.workflow.execution.StepFailedException
import io.telrarel.orknux.workflow.execution.StepResult
import io.telrarel.orknux.workflow.execution.StepStatus
import io.telrarel.orknux.workflow.execution.WorkflowExecution
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import org.springframework.context.annotation.Lazy
import org.springframework.core.annotation.Order
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.time.Duration
import java.time.OffsetDateTime

// Runs a WORKFLOW step: starts another workflow in the caller's workspace and waits for that run.
//
// The nested run uses the caller's graph version: a parent that ran a draft runs a draft child.
// Once a child run has been started its id is kept on the step, so a later dispatch of the same
// step finds `childExecutionId` already set and waits for that run instead of starting another.
@Component
@Order(-2147483548)
class WorkflowNodeRunner(
    private val executions: WorkflowExecutionRepository,
    @param:Lazy private val service: ExecutionService,
    private val assignments: WorkspaceWorkflowRepository,
    private val expressions: NodeExpressions,
    private val mapper: ObjectMapper,
    private val settings: InstallationSettings,
    private val runLog: RunLogger,
) : NodeRunner {

    override fun supports(kind: NodeKind): Boolean = kind == NodeKind.WORKFLOW

    override fun run(step: ExecutionStep, input: String?, trigger: String?): StepResult {
        val calledId = step.calledWorkflowId
            ?: return StepResult(
                StepStatus.SKIPPED,
                "${step.name} names no workflow, so nothing was run.",
            )

        // Retryable, since the parent run may only be missing for a moment.
        val caller = executions.findByIdOrNull(step.executionId)
            ?: throw StepFailedException(step.nodeKey, "${step.name} cannot find the run it belongs to", retryable = true)
        // The id is written to the step only after startExecution returns, so a failure before
        // that leaves no child and a retry starts one afresh.
        val childId = step.childExecutionId ?: start(step, caller, calledId, input, trigger)
        val child = executions.findByIdOrNull(childId)
            ?: throw StepFailedException(step.nodeKey, "${step.name}: the run it started, #$childId, is gone", retryable = true)

        return when (child.status) {
            ExecutionStatus.RUNNING -> {
                // Still going: the step waits and checks the child again after the configured interval.
                val wait = Duration.ofSeconds(settings.workflowCallCheckSeconds())
                // Kept on the step so the next check is not due before the interval has passed.
                step.waitUntil = OffsetDateTime.now().plus(wait)
                StepResult.waiting(wait, "${step.name} is waiting for ${child.workflowName} (run #$childId)")
            }
            ExecutionStatus.COMPLETED -> StepResult(
                StepStatus.COMPLETED,
                expressions.alongsideJson(step.outputName, child.carried ?: child.input ?: "{}", input),
            )
            // A failed or stopped child is a failed call.
            ExecutionStatus.FAILED ->
                throw StepFailedException(step.nodeKey, "${child.workflowName} (run #$childId) failed: ${child.error ?: "it gave no reason"}")
            // Unlike a failed child, a stopped child gives a retryable failure.
            ExecutionStatus.STOPPED ->
                throw StepFailedException(step.nodeKey, "${child.workflowName} (run #$childId) was stopped", retryable = true)
        }
    }

    // Only a workflow still assigned to the caller's workspace is started.
    private fun start(
        step: ExecutionStep,
        caller: WorkflowExecution,
        calledId: Long,
        input: String?,
        trigger: String?,
    ): Long {
        // Assignment is checked again on every start, so a workflow removed from the workspace
        // since the graph was saved is refused.
        val called = assignments.findByWorkspaceIdAndWorkflowId(caller.workspaceId, calledId)
            ?: throw StepFailedException(
                step.nodeKey,
                "${step.name} runs a workflow this workspace no longer has (id $calledId)",
                retryable = true,
            )

        // The chain is walked up from the caller through its parent runs; a workflow that is
        // already on it is refused, so no workflow ends up calling itself.
        val chain = chainOf(caller)
        if (chain.any { it.workflowId == calledId }) {
            // The chain runs caller first, so it is reversed to read root to caller, then the
            // called workflow is added; for example A → B → A.
            val route = chain.reversed().map { it.workflowName }.plus(
                called.workflow.name,
            ).joinToString(" → ")
            throw StepFailedException(
                step.nodeKey,
                "${called.workflow.name} is already running in this chain ($route); a workflow cannot call itself",
                retryable = true,
            )
        }

        val child = try {
            service.startExecution(
                StartExecutionInput(
                    workspaceId = caller.workspaceId,
                    workflowId = calledId,
                    trigger = ExecutionTrigger.API,
                    input = payloadOf(step, input, trigger),
                    version = if (caller.ranDraft == true) GraphVersion.DRAFT else GraphVersion.PUBLISHED,
                    parentExecutionId = caller.id,
                ),
            )
        } catch (refused: StepFailedException) {
            // Rethrown as is so a step failure raised while starting keeps its own message and
            // retry flag instead of being wrapped again.
            throw refused
        } catch (refused: RuntimeException) {
            // Any other refusal to start becomes a failed step.
            throw StepFailedException(
                step.nodeKey,
                "${called.workflow.name} could not be started: ${refused.message ?: refused.javaClass.simpleName}",
                retryable = true,
            )
        }

        // Recorded before the log write so a later dispatch waits for this child and does not
        // start a second one.
        step.childExecutionId = child.id
        runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${step.name} started ${called.workflow.name} (run #${child.id})")
        return child.id
    }

    // The caller followed by its parent runs, stopping at a run already seen or one that no longer exists.
    private fun chainOf(caller: WorkflowExecution): List<WorkflowExecution> {
        val chain = mutableListOf(caller)
        var at = caller.parentExecutionId
        // The seen-id check stops a loop of parent ids from walking forever; a run already in the
        // chain ends the walk.
        while (at != null && chain.none { it.id == at }) {
            val parent = executions.findByIdOrNull(at) ?: break
            chain.add(parent)
            at = parent.parentExecutionId
        }
        return chain
    }

    // The mapping is evaluated in the parent. A reference binding is copied as a JSON value (null
    // when it cannot be read), any other binding becomes a string. When nothing is mapped the
    // step's own input is passed on. The JSON is built by the mapper, not by string concatenation.
    private fun payloadOf(step: ExecutionStep, input: String?, trigger: String?): String? {
        val mapped = expressions.mappingsOf(step).filterValues { it.expression.isNotBlank() }
        // Blank expressions count as unmapped, so a mapping of only blank entries passes the input
        // through unchanged.
        if (mapped.isEmpty()) return input
        val scope = expressions.parse(input)
        val triggerScope = expressions.parse(trigger)
        val payload = mapper.createObjectNode()
        for ((name, binding) in mapped) {
            if (binding.reference) {
                // A reference that yields unreadable JSON becomes a JSON null under its name
                // rather than failing the step.
                payload.set(name, runCatching { mapper.readTree(expressions.jsonOf(binding, scope, triggerScope)) }.getOrNull() ?: mapper.nullNode())
            } else {
                payload.put(name, expressions.textOf(binding, scope, triggerScope))
            }
        }
        return mapper.writeValueAsString(payload)
    }
}
