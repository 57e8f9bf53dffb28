package io.telrarel.orknux.server.llm

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.server.usage.UsageTracking
import io.telrarel.orknux.workflow.execution.ExecutionStepRepository
import io.telrarel.orknux.workflow.execution.StepInterrupts
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.math.BigDecimal

/**
 * Folds the cost of one model call into the session it belongs to, and into the workspace's
 * usage.
 *
 * A call may arrive without a session; its tokens are then recorded against the workspace
 * and, when one is running, against the current workflow step.
 */
@Service
class SessionSpend(
    private val sessions: LlmSessionRepository,
    private val models: ModelService,
    private val usage: UsageTracking,
    private val calls: SessionModelCallRepository,
    private val steps: ExecutionStepRepository,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /** A call that may have no session — without one it is attributed to the workspace it ran in. */
    fun add(sessionId: Long?, workspaceId: Long, modelId: Long, call: ChatCompletion) {
        // A call with a session takes the session path alone, so its tokens are never also
        // recorded here as workspace usage.
        if (sessionId != null) {
            add(sessionId, modelId, call)
            return
        }
        // Only answered and tool-calling completions carry tokens; any other result records
        // nothing.
        val (input, output, cached, written) = when (call) {
            is ChatCompletion.Answered ->
                listOf(call.inputTokens, call.outputTokens, call.cachedInputTokens, call.cacheWriteTokens)

            is ChatCompletion.CalledTools ->
                listOf(call.inputTokens, call.outputTokens, call.cachedInputTokens, call.cacheWriteTokens)

            else -> return
        }
        // Without a session there is no call record to keep, so a call with no input or output
        // tokens is dropped even if it has timings.
        if (input == 0L && output == 0L) return
        val cost = models.costOf(modelId, input, output, cached, written)
        // A failure to record the step's spend is only logged, so the workspace usage below is
        // still recorded.
        StepInterrupts.current()?.let { step ->
            runCatching { steps.addSpend(step.executionId, step.nodeKey, cost ?: BigDecimal.ZERO, cost == null) }
                .onFailure { log.warn("The spend of step {} could not be recorded", step.nodeKey, it) }
        }
        usage.recordUnkept(workspaceId, modelId, input, cached, output, cost)
    }

    fun add(sessionId: Long, modelId: Long, call: ChatCompletion) {
        val (input, output, cached) = when (call) {
            is ChatCompletion.Answered -> Triple(call.inputTokens, call.outputTokens, call.cachedInputTokens)

            is ChatCompletion.CalledTools ->
                Triple(call.inputTokens, call.outputTokens, call.cachedInputTokens)

            else -> return
        }
        // Cache-write tokens only affect the price; they are not stored on the call record.
        val written = when (call) {
            is ChatCompletion.Answered -> call.cacheWriteTokens
            is ChatCompletion.CalledTools -> call.cacheWriteTokens
            else -> 0L
        }
        // Wall time and build timings of the call.
        val (millis, timings) = when (call) {
            is ChatCompletion.Answered -> call.millis to call.timings
            is ChatCompletion.CalledTools -> call.millis to call.timings
            else -> 0L to null
        }
        // A call with timings is recorded even when it used no tokens.
        if (input == 0L && output == 0L && timings == null) return
        // A failure to store the call record is logged and does not stop the session's spend from
        // being added.
        runCatching {
            calls.save(SessionModelCall(sessionId, modelId, input, cached, output, millis, timings))
        }.onFailure { log.warn("A model call into session {} could not be recorded", sessionId, it) }
        // A model without a price adds nothing to the cost and marks the spend as unpriced.
        if (input == 0L && output == 0L) return
        val cost = models.costOf(modelId, input, output, cached, written)
        // An unknown price adds zero and sets the unpriced flag, so the session cost becomes a
        // lower bound. Unlike the call record, failures here propagate to the caller.
        sessions.addSpend(sessionId, input, output, cached, cost ?: BigDecimal.ZERO, cost == null)
        usage.record(sessionId, modelId, input, cached, output, cost)
    }
}
