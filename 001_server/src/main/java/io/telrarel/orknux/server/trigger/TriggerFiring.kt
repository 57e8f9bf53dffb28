package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.connector.connection.SlackMessageHeard
import io.telrarel.orknux.server.condition.Conditions
import io.telrarel.orknux.server.condition.WorkflowConditionRepository
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import io.telrarel.orknux.workflow.execution.ExecutionService
import io.telrarel.orknux.workflow.execution.ExecutionTrigger
import io.telrarel.orknux.workflow.execution.GraphVersion
import io.telrarel.orknux.workflow.execution.StartExecutionInput
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import java.time.OffsetDateTime

/**
 * Fires a trigger: starts a run of the published graph of its workflow with what it was handed,
 * unless the workflow is gone or switched off in the workspace, or the trigger's condition does not
 * hold for it. The outcome is kept on the trigger as its latest firing. A message heard on a
 * connection fires the switched-on connection triggers that watch it.
 */
@Component
class TriggerFiring(
    private val triggers: WorkflowTriggerRepository,
    private val assignments: WorkspaceWorkflowRepository,
    private val conditions: WorkflowConditionRepository,
    private val decide: Conditions,
    private val service: ExecutionService,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** The outcome of one firing, with the run it started. */
    data class Fired(val outcome: FiringOutcome, val executionId: Long? = null, val message: String? = null)

    fun fire(trigger: WorkflowTrigger, payload: String?, how: ExecutionTrigger): Fired {
        val fired = attempt(trigger, payload, how)
        trigger.lastFiredAt = OffsetDateTime.now()
        trigger.lastOutcome = fired.outcome
        trigger.lastExecutionId = fired.executionId
        trigger.lastMessage = fired.message?.take(MESSAGE_MOST)
        triggers.save(trigger)
        log.info("Trigger {} fired: {} {}", trigger.name, fired.outcome, fired.message.orEmpty())
        return fired
    }

    @EventListener
    fun heard(message: SlackMessageHeard) {
        triggers.findByTypeAndEnabledTrue(TriggerType.INCOMING_CONNECTION)
            .filter { message.connectionId in it.watchedConnectionIds }
            .forEach { fire(it, message.payload, ExecutionTrigger.CONNECTION) }
    }

    private fun attempt(trigger: WorkflowTrigger, payload: String?, how: ExecutionTrigger): Fired {
        val workflowId = trigger.workflowId ?: return Fired(FiringOutcome.NO_INSTANCE, message = "${trigger.name} starts no workflow")
        val assignment = assignments.findByWorkspaceIdAndWorkflowId(trigger.workspaceId, workflowId)
            ?: return Fired(FiringOutcome.NO_INSTANCE, message = "Workflow $workflowId is not this workspace's")
        if (!assignment.enabled) return Fired(FiringOutcome.WORKFLOW_DISABLED, message = "${assignment.workflow.name} is switched off")
        trigger.conditionId?.let { id ->
            val condition = conditions.findByIdOrNull(id) ?: return Fired(FiringOutcome.UNDECIDED, message = "Its condition (id $id) is gone")
            val holds = try {
                decide.holds(condition, payload)
            } catch (refused: RuntimeException) {
                return Fired(FiringOutcome.UNDECIDED, message = "${condition.name} could not decide: ${refused.message}")
            }
            if (!holds) return Fired(FiringOutcome.CONDITION_DID_NOT_HOLD, message = "${condition.name} did not hold")
        }
        return try {
            val started = service.startExecution(
                StartExecutionInput(
                    workspaceId = trigger.workspaceId,
                    workflowId = workflowId,
                    trigger = how,
                    input = payload,
                    version = GraphVersion.PUBLISHED,
                ),
            )
            Fired(FiringOutcome.STARTED, started.id, "Run #${started.id} of ${assignment.workflow.name} started")
        } catch (refused: RuntimeException) {
            Fired(FiringOutcome.FAILED, message = refused.message ?: refused.javaClass.simpleName)
        }
    }

    private companion object {
        const val MESSAGE_MOST = 1000
    }
}
