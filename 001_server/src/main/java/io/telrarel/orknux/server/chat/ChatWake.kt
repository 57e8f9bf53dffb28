package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionEventDue
import io.telrarel.orknux.server.llm.SessionInbox
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.event.TransactionalEventListener

/**
 * Wakes a chat when something falls due in its session - the person's answer to a question or a
 * plan, a schedule's run, a message said after the turn ended - and answers it in a woken turn that
 * the shell follows. Sub-sessions are woken by [SubagentWake] instead.
 */
@Component
class ChatWake(
    private val sessions: LlmSessionRepository,
    private val chats: ChatSessionRepository,
    private val generations: ChatGenerations,
    private val inbox: SessionInbox,
    private val service: ChatService,
) {
    /**
     * Runs only after the transaction that raised the event has committed, so what was put in the
     * inbox can be read. With no transaction around, fallbackExecution lets it run at once.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    fun due(event: SessionEventDue) {
        val session = sessions.findByIdOrNull(event.sessionId) ?: return
        if (session.parentSessionId != null) return
        val chat = chats.findFirstByLlmSessionId(event.sessionId) ?: return
        // A running turn takes what is due itself, before its next round.
        if (generations.answering(requireNotNull(chat.id))) return
        // take() drains the inbox, so whatever is due is handed to exactly one woken turn.
        service.wake(chat, inbox.take(event.sessionId))
    }

    /** Answers chat [chatId] again after its turn was cut off; whether a turn started. */
    fun resume(chatId: Long): Boolean {
        val chat = chats.findByIdOrNull(chatId) ?: return false
        val arrived = chat.llmSessionId?.let { inbox.take(it) }.orEmpty()
        // When nothing arrived, RESUMED is the message, so the model always has something to
        // answer.
        return service.wake(chat, arrived.ifEmpty { listOf(RESUMED) })
    }

    companion object {
        const val RESUMED = "Your last answer in this chat was cut off when the server stopped. Carry on where you were."
    }
}
