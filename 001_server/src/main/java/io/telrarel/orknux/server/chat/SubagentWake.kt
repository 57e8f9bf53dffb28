package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionEventDue
import io.telrarel.orknux.server.llm.SessionInbox
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.event.TransactionalEventListener
import tools.jackson.databind.ObjectMapper

/**
 * Wakes a sub-agent's held turn when something it asked for later comes due.
 *
 * The session that asked is a sub-session and never a chat, so there is nobody to put the reply
 * into; what it gets instead is set in front of a fresh turn of the agent it spoke with, and
 * whatever that turn answers goes to the asker and not to anyone in a room. Runs after the
 * commit that turned the wake due.
 */
@Component
class SubagentWake(
    private val held: LlmSessionRepository,
    private val agents: AgentRepository,
    private val asks: AgentRunTools,
    private val inbox: SessionInbox,
    private val briefing: AgentBriefing,
    private val sessions: LlmSessionRecorder,
    private val mapper: ObjectMapper,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * fallbackExecution lets the wake run even when the event is published outside a transaction;
     * otherwise it waits for the commit so the due state is visible.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    fun due(event: SessionEventDue) = wake(event.sessionId)

    /** Resumes the agent of a sub-session with what arrived there, if it is enabled and has a model. */
    fun wake(session: Long) {
        val row = held.findByIdOrNull(session) ?: return
        // A session without a parent is a top-level chat and gets its reply elsewhere, so it is
        // skipped here.
        if (row.parentSessionId == null) return // only sub-sessions are woken here
        val agentId = agentIdIn(row.agentDetails)
            ?: return log.info("Session {} names no agent, so what arrived there wakes nobody", session)
        val agentToWake = agents.findByIdOrNull(agentId)?.takeIf { it.enabled }
            ?: return log.info("The agent of session {} is gone or switched off; nobody to wake", session)
        val modelId = agentToWake.modelId
            ?: return log.info("{} has no model, so session {} wakes nobody", agentToWake.name, session)

        // The lambda builds the prompt for the resumed turn: system briefing first, then the prior
        // conversation, then each queued inbox item as its own user turn, and WOKEN last so it is
        // the final instruction the model reads.
        asks.resume(session = session, agent = agentToWake, modelId = modelId) { sub ->
            val history = asks.conversationIn(session, sub, modelId)
            // Takes what was queued for this session; if nothing arrived, the turn still runs with
            // only WOKEN after the history.
            val arrived = inbox.take(session)
            sessions.note(session, "${sub.name} was started again by something it set, after its answer.")
            buildList {
                // A missing briefing becomes an empty system turn, so the system message is always
                // first.
                add(ChatTurn("system", briefing.of(sub).orEmpty()))
                addAll(history)
                arrived.forEach { add(ChatTurn("user", it)) }
                add(ChatTurn("user", WOKEN))
            }
        }
    }

    /** The agent a session is held on, read from its details; null when absent or unreadable. */
    private fun agentIdIn(details: String?): Long? {
        details ?: return null
        // Malformed JSON, a missing key or a non-numeric agentId all yield null instead of
        // throwing, so a bad details string only logs and returns.
        return runCatching {
            mapper.readTree(details).path("agentId")
                .takeIf { it.isNumber }
                ?.longValue()
        }.getOrNull()
    }

    companion object {
        /** Placed at the end of a woken run, so the answer is said to the asker and not to a room. */
        const val WOKEN =
            "This turn was started by a reminder or watcher you set, not by the agent that asked you. " +
            "Whatever you answer is sent to that agent as more on what it asked, so say what changed " +
            "and what it means for the question - not which tool you called or what you will look at next."
    }
}
