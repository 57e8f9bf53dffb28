package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.connector.model.Decision
import io.telrarel.orknux.connector.model.DecisionModelClient
import io.telrarel.orknux.connector.model.DecisionQuestionKind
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
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Runs a decision node: a model from the workspace answers all of the node's questions
 * about the run's state in one call, and the answers become the node's output and pick
 * the edge the run leaves by.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
class DecisionNodeRunner(
    private val client: DecisionModelClient,
    private val expressions: NodeExpressions,
    private val mapper: ObjectMapper,
    private val runLog: RunLogger,
) : NodeRunner {
    override fun supports(kind: NodeKind) = kind == NodeKind.DECISION

    override fun run(
        step: ExecutionStep,
        input: String?,
        trigger: String?,
    ): StepResult {
        // With no model named, nothing is asked and no edge is picked.
        val modelId =
            step.decisionModelId
                ?: return StepResult(
                    StepStatus.SKIPPED,
                    "${step.name} names no decision model, so nothing was asked.",
                )
        val spec = DecisionSpec.read(step.decisionSpec, mapper)
        // An empty spec is skipped before the model is called, so no call is spent on it.
        if (spec.questions.isEmpty()) {
            return StepResult(StepStatus.SKIPPED, "${step.name} has no questions to ask.")
        }
        val state = stateOf(step, input, trigger)
        val decision = client.decide(modelId, state, spec.questions)
        val answered =
            when (decision) {
                is Decision.Answered -> decision
                is Decision.Failed ->
                    throw StepFailedException(
                        step.nodeKey,
                        "${step.name} could not decide: ${decision.reason}",
                        decision.permanent,
                    )
            }
        // The model's notes go to the run log and are not part of the node's output.
        answered.notes.forEach { runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${step.name}: $it") }
        // Each answer is marked with whether the model was confident enough for the
        // spec's threshold; a yes/no answer also records whether it holds.
        spec.questions.forEach { question ->
            val answer = answered.answers.path(question.key) as? ObjectNode ?: return@forEach
            // A yes/no answer holds when its score is at least one half, so exactly 0.5 counts as
            // yes; a missing score reads as 0.0 and does not hold.
            if (question.kind == DecisionQuestionKind.NOUL) {
                answer.put("holds", answer.path("noul").asDouble(0.0) >= HALF)
            }
            // This runs after `holds` is written, and both land on the model's own answer nodes,
            // so the output below carries them.
            answer.put("sure", sure(question.kind, answer, spec.threshold))
        }
        val output = expressions.alongsideJson(step.outputName, mapper.writeValueAsString(answered.answers), input)
        // A decision with no branching question completes without picking an edge.
        val routed = spec.branching() ?: return StepResult(StepStatus.COMPLETED, output)
        val question = answered.answers.path(routed.key)
        val chosen =
            if (routed.kind == DecisionQuestionKind.NOUL) {
                // A score that is not a number leaves no choice, which sends the run down the
                // unsure edge.
                question.path("noul").takeIf { it.isNumber }?.let { if (it.asDouble() >= HALF) "yes" else "no" }
            } else {
                question.path("choice").stringValueOpt().orElse(null)
            }
        // A sure answer to the branching question takes the option it picked; any other
        // answer takes the unsure edge.
        if (chosen != null && question.path("sure").asBoolean(false)) return StepResult(StepStatus.COMPLETED, output, branch = EdgeBranch.OPTION, branchKey = chosen)
        return StepResult(StepStatus.COMPLETED, output, branch = EdgeBranch.UNSURE)
    }

    /**
     * Whether an answer is confident enough for the threshold; with no threshold every
     * answer counts as sure.
     */
    private fun sure(
        kind: DecisionQuestionKind,
        answer: JsonNode,
        threshold: Double?,
    ): Boolean {
        if (threshold == null) return true
        val confidence =
            if (kind == DecisionQuestionKind.NOUL) {
                // A missing score reads as one half, which gives confidence 0.5, so any threshold
                // above that marks the answer unsure.
                val noul = answer.path("noul").asDouble(HALF)
                // A score far from the middle is confident either way: 0.2 gives confidence 0.8,
                // the same as 0.8 does.
                maxOf(noul, 1 - noul)
            } else {
                answer.path("confidence").asDouble(0.0)
            }
        return confidence >= threshold
    }

    /**
     * The state the model decides on: the node's `state` binding if one is set,
     * otherwise the piped input.
     */
    private fun stateOf(
        step: ExecutionStep,
        input: String?,
        trigger: String?,
    ): JsonNode {
        val piped = expressions.parse(input)
        val bindings = expressions.mappingsOf(step)
        val state = bindings["state"]?.takeIf { it.expression.isNotBlank() }
        // With no `state` binding, input that does not parse as JSON is still passed on as a plain
        // string.
        if (state == null) return piped ?: mapper.stringNode(input.orEmpty())
        // A constant bound to `state` is data: the mapping entry carries the value the
        // user chose, so there is nothing to interpolate it into.
        if (!state.reference) return mapper.stringNode(state.expression)
        // A reference that fails to resolve or parse, or that resolves to JSON null, falls back to
        // an empty string rather than failing the step.
        return runCatching { mapper.readTree(expressions.jsonOf(state, piped, expressions.parse(trigger))) }.getOrNull()?.takeIf { !it.isNull }
            ?: mapper.stringNode("")
    }

    private companion object {
        const val HALF = 0.5
    }
}
