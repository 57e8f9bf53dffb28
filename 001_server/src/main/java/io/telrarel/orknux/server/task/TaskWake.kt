package io.telrarel.orknux.server.task

import io.telrarel.orknux.server.llm.SessionEventDue
import org.springframework.stereotype.Component
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.event.TransactionalEventListener

/**
 * Takes up a task waiting on a person as soon as something falls due in its session - their answer
 * to the question its agent asked, or to the tools it asked for - rather than at the next look
 * [TaskLoop] takes while it waits.
 */
@Component
class TaskWake(
    private val tasks: TaskRepository,
    private val engine: TaskEngine,
) {
    /**
     * Runs only after the transaction that raised the event commits, so the task's turn sees the
     * answer. It also runs when the event is raised outside any transaction.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    fun due(event: SessionEventDue) {
        // Only the first task found on the session is considered, and only if it is WAITING;
        // otherwise nothing happens.
        val task = tasks.findFirstBySessionId(event.sessionId)?.takeIf { it.status == TaskStatus.WAITING } ?: return
        engine.nudge(requireNotNull(task.id))
    }
}
