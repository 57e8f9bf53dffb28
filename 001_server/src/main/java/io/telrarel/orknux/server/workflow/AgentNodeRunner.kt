package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.connector.model.Hangup
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.AgentStepDrafts
import io.telrarel.orknux.server.agent.SessionTurns
import io.telrarel.orknux.server.chat.AgentRounds
import io.telrarel.orknux.server.chat.RoundWatch
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.SessionInbox
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.LogLevel
import io.telrarel.orknux.workflow.execution.NodeKind
import io.telrarel.orknux.workflow.execution.NodeRunner
import io.telrarel.orknux.workflow.execution.RunLogger
import io.telrarel.orknux.workflow.execution.StepFailedException
import io.telrarel.orknux.workflow.execution.StepResult
import io.telrarel.orknux.workflow.execution.StepStatus
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import org.springframework.beans.factory.ObjectProvider
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * Runs an AGENT step: the node's agent (else the one its `agent` mapping names) answers, in a session
 * of its own for the run (else the one its `sessionKeyPrefix` and `sessionKey` mappings name), the node's
 * `prompt` mapping (else what the step was handed). The answer is the step's output; a node with
 * an output object takes it as JSON. Whoever follows the step's writing gets it as it comes.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
class AgentNodeRunner(
    private val agents: AgentRepository,
    private val executions: WorkflowExecutionRepository,
    private val rounds: ObjectProvider<AgentRounds>,
    private val recorder: LlmSessionRecorder,
    private val drafts: List<AgentStepDrafts>,
    private val expressions: NodeExpressions,
    private val runLog: RunLogger,
    private val mapper: ObjectMapper,
    private val turns: SessionTurns,
    private val inbox: SessionInbox,
) : NodeRunner {
    override fun supports(kind: NodeKind) = kind == NodeKind.AGENT

    override fun run(step: ExecutionStep, input: String?, trigger: String?): StepResult {
        val drawn = expressions.mappingsOf(step)
        val scope = expressions.parse(input)
        val triggered = expressions.parse(trigger)
        // A mapping counts only when its text is non-blank after trimming; a blank one falls
        // through to the next choice.
        fun mapped(name: String) = drawn[name]?.let { expressions.textOf(it, scope, triggered) }?.trim()?.takeIf { it.isNotEmpty() }
        // The node's own agent wins over the `agent` mapping. A mapping that is not a number
        // counts as no agent, so the step is skipped rather than failed.
        val agentId = step.agentId ?: mapped(AGENT)?.toLongOrNull()
            ?: return StepResult(StepStatus.SKIPPED, "${step.name} names no agent, so nobody was asked.")
        val agent = agents.findByIdOrNull(agentId) ?: throw StepFailedException(step.nodeKey, "${step.name}: its agent (id $agentId) is gone")
        if (!agent.enabled) throw StepFailedException(step.nodeKey, "${step.name}: ${agent.name} is switched off")
        val modelId = agent.modelId ?: throw StepFailedException(step.nodeKey, "${step.name}: ${agent.name} has no model to answer with")
        // Only a missing run is marked retryable; a gone, switched-off or model-less agent is not.
        val run = executions.findByIdOrNull(step.executionId)
            ?: throw StepFailedException(step.nodeKey, "${step.name} cannot find the run it belongs to", retryable = true)

        // The prompt is the mapping, else non-blank input, else "{}", so the agent is never handed
        // an empty prompt.
        val prompt = mapped(PROMPT) ?: input?.takeIf { it.isNotBlank() } ?: "{}"
        // By default each node of each run gets its own session, e.g. run 42, node "draft" gives
        // "42-draft" under "workflow". A shared `sessionKey` mapping lets steps or runs share one
        // session.
        val session = recorder.open(run.workspaceId, mapped(SESSION_KEY_PREFIX) ?: SESSION_PREFIX, mapped(SESSION_KEY) ?: "${step.executionId}-${step.nodeKey}")
        step.sessionId = session
        // Only a node set to stream is followed, and the first draft source that takes the step
        // wins. Otherwise the answered pieces are dropped.
        val follow = if (step.streamOutput == true) drafts.firstNotNullOfOrNull { it.follow(step) } else null
        val watch = object : RoundWatch {
            override fun answered(piece: String) {
                follow?.invoke(piece)
            }
        }
        // The session's turns run one at a time: a run whose turn finds another running leaves its prompt to that turn.
        val outcome = turns.oneAtATime(session, step.executionId, { prompt }, step = step.nodeKey) {
            // The prompt is recorded before the history is read, so the round sees everything said
            // from the start of the session, this prompt included.
            recorder.userSaid(session, run.workflowName, prompt)
            rounds.getObject().run(
                AgentRounds.Round(agent, modelId, session, recorder.saidAfter(session, 0), watch, Hangup(), arrived = { inbox.take(session) }, depth = 1),
            )
        }
        val answer = when (outcome) {
            is SessionTurns.Outcome.Ran -> outcome.result
            is SessionTurns.Outcome.Joined -> return StepResult(StepStatus.SKIPPED, "${agent.name}'s turn in run #${outcome.executionId} took this prompt over.")
        }
        if (answer.halted) throw StepFailedException(step.nodeKey, "${agent.name} stopped without an answer")
        runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${agent.name} answered in session #$session")
        // With an output object, the answer must parse as JSON. Blank or unparsable text fails the
        // step as retryable.
        val output = if (step.outputObjectId != null) {
            val json = expressions.parse(answer.text)
                ?: throw StepFailedException(step.nodeKey, "${agent.name} was to answer in JSON, and did not", retryable = true)
            expressions.alongsideJson(step.outputName, json.toString(), input)
        } else {
            // Prose travels on as one JSON string.
            expressions.alongsideJson(step.outputName, mapper.writeValueAsString(answer.text), input)
        }
        return StepResult(StepStatus.COMPLETED, output)
    }

    private companion object {
        const val PROMPT = "prompt"
        const val AGENT = "agent"
        const val SESSION_KEY_PREFIX = "sessionKeyPrefix"
        const val SESSION_KEY = "sessionKey"
        const val SESSION_PREFIX = "workflow"
    }
}
