/*
 * Answers an agent's usage tool call by loading its conversation's session row and the rows whose
 * parent session id is that one, then serializing their summed spend as JSON. shed binds a session
 * id to a per-conversation handler. run looks up rows through the repository and hands the
 * arithmetic to spentIn, which serves both the own session and the subagents. Nothing is written.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.llm.LlmSession
import io.telrarel.orknux.server.llm.LlmSessionRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper
import java.math.BigDecimal

/**
 * What a conversation has cost so far, read by the agent inside it.
 *
 * The figures are the session's cumulative spend at the previous model call
 * of this conversation: every call up to that point, this turn's included.
 */
@Service
class SessionUsageTools(
    private val sessions: LlmSessionRepository,
    private val mapper: ObjectMapper,
) {
    /** The [ToolShed] for one conversation - null when there is no session. */
    fun shed(session: Long?): ToolShed? = session?.let { Shed(it) }

    /**
     * Inner class, so each instance reaches the outer repository, mapper and spentIn while holding
     * one session id.
     */
    private inner class Shed(private val session: Long) : ToolShed {
        override fun specs(): List<ToolSpec> = listOf(
            ToolSpec(
                USAGE,
                "Says how many tokens this conversation has used so far and what they cost - the " +
                    "numbers on its page: input tokens, how many of those the provider served from its " +
                    "cache, output tokens, and the price where the models carry one. Counts every model " +
                    "call up to the last one, this turn's included. The agents you asked are counted " +
                    "separately, under subagents.",
                emptyList(),
                readOnly = true,
            ),
        )

        override fun handles(name: String): Boolean = name == USAGE

        override fun run(call: ToolCall): String {
            // A missing row yields a JSON error object instead of an exception, so the agent still
            // gets a readable reply.
            val own = sessions.findByIdOrNull(session)
                ?: return mapper.writeValueAsString(
                    mapOf("error" to "This conversation is not recorded, so nothing was counted."),
                )
            val asks = sessions.findByParentSessionIdOrderByCreatedAtAscIdAsc(session)
            return mapper.writeValueAsString(
                buildMap {
                    put("conversation", spentIn(listOf(own)))
                    // The subagents key appears only when at least one child row exists, and its
                    // totals gain an asks entry equal to that row count.
                    if (asks.isNotEmpty()) put("subagents", spentIn(asks) + ("asks" to asks.size))
                },
            )
        }
    }

    // Totals over the given sessions: tokens, the cached share and the price.
    private fun spentIn(rows: List<LlmSession>): Map<String, Any?> {
        val input = rows.sumOf { it.spentInputTokens }
        val cached = rows.sumOf { it.spentCachedInputTokens }
        val cost = rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.spentCost }
        val unpriced = rows.any { it.spentPartlyUnpriced }
        return buildMap {
            put("inputTokens", input)
            put("cachedInputTokens", cached)
            // For example, 1500 input with 500 cached gives 33.33, shown as "33%". Zero input
            // gives null rather than dividing by zero.
            put("cachedShare", if (input > 0) "${Math.round(cached * 100.0 / input)}%" else null)
            put("outputTokens", rows.sumOf { it.spentOutputTokens })
            // A total of zero or less becomes null. A total of 0.1200 prints as "0.12".
            put("cost", cost.takeIf { it.signum() > 0 }?.stripTrailingZeros()?.toPlainString())
            put("partlyUnpriced", unpriced)
            // The note appears only when some row is partly unpriced.
            if (unpriced) put("note", "Some calls were to a model with no price set, so cost is only part of the whole.")
        }
    }

    companion object {
        const val USAGE = "session_usage"
    }
}
