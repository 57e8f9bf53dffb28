package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.workflow.execution.ExecutionService
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.ExecutionTrigger
import io.telrarel.orknux.workflow.execution.GraphVersion
import io.telrarel.orknux.workflow.execution.ResumePoint
import io.telrarel.orknux.workflow.execution.StartExecutionInput
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Component

/**
 * Hands a session's answer on to a workflow step by starting a run that resumes at that step.
 *
 * [ExecutionService.startExecution] decides whether the step can take the answer. A refusal is
 * never thrown on: it is noted in the session, or only logged for a partial answer.
 */
@Component
class StepHandOn(
    private val runs: ObjectProvider<ExecutionService>,
    private val expressions: NodeExpressions,
    private val sessions: LlmSessionRecorder,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Carries [answer] on past [step], which is `null` when there is no step for this session.
     * Returns whether a run was started.
     *
     * [partial] marks an answer that may not be meant for the step at all: it is still attempted,
     * but a step with a fixed output shape is skipped without a note, and a refusal is only
     * logged at debug level.
     */
    fun handOn(session: Long?, step: ExecutionStep?, answer: String, partial: Boolean = false): Boolean {
        // A blank answer is never carried on and leaves no note.
        if (answer.isBlank()) return false
        if (step == null) {
            session?.let {
                sessions.note(it, "This answer went no further: no workflow step of this agent's is in this session.")
            }
            return false
        }
        // A step with an output object is not given prose; a partial answer is dropped here
        // without a note.
        if (step.outputObjectId != null) {
            if (!partial) {
                session?.let {
                    sessions.note(it, "This answer went no further: ${step.name} answers in a fixed shape, and prose is not it.")
                }
            }
            return false
        }
        // The service is fetched per call rather than injected directly, so it resolves lazily at
        // hand-on time.
        val runs = runs.getObject()
        return try {
            // An execution that cannot be found ends the hand-on quietly, with no note and no log.
            val previous = runs.execution(step.executionId) ?: return false
            // The new run copies workspace, workflow, trigger and input from the earlier run so
            // only the resume point differs.
            val carried = runs.startExecution(StartExecutionInput(
                workspaceId = previous.workspaceId,
                workflowId = previous.workflowId,
                trigger = previous.trigger,
                input = previous.input,
                version = if (previous.trigger == ExecutionTrigger.MANUAL) {
                    GraphVersion.DRAFT
                } else {
                    GraphVersion.PUBLISHED
                },
                resume = ResumePoint(
                    executionId = step.executionId,
                    nodeKey = step.nodeKey,
                    output = expressions.named(step.outputName, answer),
                    carriedByHand = partial,
                ),
            ))
            session?.let {
                sessions.note(it, "This was handed on past ${step.name} in run #${carried.id}.")
            }
            true
        } catch (refused: RuntimeException) {
            // A partial answer that finds no waiting step is expected, so it is logged quietly.
            if (partial) {
                log.debug("Session {} kept a message for {}'s answer: {}", session, step.nodeKey, refused.message)
            } else {
                log.warn("Session {} could not hand its answer on past {}: {}", session, step.nodeKey, refused.message)
                // Only a full answer's refusal is recorded in the session; the service's message
                // is shown as given.
                session?.let { sessions.note(it, "This went no further: ${refused.message}.") }
            }
            false
        }
    }
}
