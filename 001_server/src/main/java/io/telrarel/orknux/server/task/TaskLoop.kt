package io.telrarel.orknux.server.task

import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.Hangup
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.chat.AgentRounds
import io.telrarel.orknux.server.chat.AwaitingPerson
import io.telrarel.orknux.server.chat.RoundWatch
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import io.telrarel.orknux.server.llm.SessionInbox
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import org.springframework.ai.chat.memory.ChatMemoryRepository
import org.springframework.ai.chat.messages.AssistantMessage
import org.springframework.ai.chat.messages.Message
import org.springframework.ai.chat.messages.MessageType
import org.springframework.ai.chat.messages.UserMessage
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

/**
 * Takes a task's turns, one at a time, whichever engine asks: the first turn gives the agent the
 * task, each later one tells it to carry on. A turn in which the agent answers in words ends the
 * task with that answer; one it ends still at work is followed by the next. One it ends asking the
 * person (`ask_person`, `tools_request`) leaves the task waiting on them: it is parked and looked at
 * again every [TaskProperties.POLL_WHILE_WAITING] (and when their answer reaches its session, by
 * [TaskWake]), and the next turn gives the agent the answer, until its [TaskProperties.patience]
 * runs out. A task that has used its workspace's task turns (else [TaskProperties.maxTurns]) or
 * worked longer than [TaskProperties.workingTime] fails.
 */
@Service
class TaskLoop(
    private val tasks: TaskRepository,
    private val agents: AgentRepository,
    private val rounds: AgentRounds,
    private val recorder: LlmSessionRecorder,
    private val history: ChatMemoryRepository,
    private val properties: TaskProperties,
    private val artifacts: TaskArtifacts,
    private val workspaces: WorkspaceRepository,
    private val inbox: SessionInbox,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** The turn running for each task, to hang up when it is stopped. */
    private val running = ConcurrentHashMap<Long, Hangup>()

    fun advance(taskId: Long): TaskTurn {
        // The person's replies taken this turn, passed on as the next user message.
        val answered = mutableListOf<String>()
        val task = tasks.findByIdOrNull(taskId) ?: return TaskTurn.Over
        if (task.status.over) return TaskTurn.Over
        val now = OffsetDateTime.now()
        if (task.status == TaskStatus.WAITING) {
            // A waiting task with no waitingSince is treated as having just begun waiting.
            val since = task.waitingSince ?: now
            if (since.plus(properties.patience).isBefore(now)) return end(task, TaskStatus.FAILED, "Nobody answered it within ${properties.patience.toDays()} days.")
            // With no reply the task stays parked, writing nothing and using no turn.
            if (task.sessionId?.let { inbox.take(it) }.orEmpty().also { answered += it }.isEmpty()) return TaskTurn.Parked(TaskProperties.POLL_WHILE_WAITING)
            // Moves the start forward by the wait, so time spent waiting does not count against
            // workingTime. Started 10:00 and waiting 10:20 to 11:20, it becomes 11:00.
            task.startedAt = task.startedAt?.plus(Duration.between(since, now))
            task.waitingSince = null
        }
        val started = task.startedAt ?: now.also { task.startedAt = it }
        // The workspace's taskTurns wins. When that is null, or the workspace is gone, maxTurns
        // applies.
        val most = workspaces.findByIdOrNull(task.workspaceId)?.taskTurns ?: properties.maxTurns
        // Checked before counting, so exactly `most` turns run. With 30, the turn taken at 29 is
        // the last.
        if (task.turns >= most) return end(task, TaskStatus.FAILED, "It used all its $most turns without finishing.")
        if (started.plus(properties.workingTime).isBefore(now)) return end(task, TaskStatus.FAILED, "It worked for longer than ${properties.workingTime.toMinutes()} minutes without finishing.")
        val agent = agents.findByIdOrNull(task.agentId) ?: return end(task, TaskStatus.FAILED, "Its agent is gone.")
        val modelId = agent.modelId ?: return end(task, TaskStatus.FAILED, "${agent.name} has no model to work with.")
        // Opened once under the key `task:<id>` and kept on the task for later turns.
        val session = task.sessionId ?: recorder.open(task.workspaceId, PREFIX, "$taskId").also { task.sessionId = it }
        // Saved before the round, so the turn count and RUNNING stay even when the round fails.
        task.status = TaskStatus.RUNNING
        task.turns++
        tasks.save(task)

        val conversation = conversationOf(taskId)
        val kept = history.findByConversationId(conversation).toMutableList()
        // An empty history means this is the first turn, which gives the agent the prompt.
        if (kept.isEmpty()) {
            recorder.userSaid(session, task.createdBy, task.prompt)
            kept += UserMessage(task.prompt)
        } else if (answered.isNotEmpty()) {
            answered.forEach { recorder.userSaid(session, task.createdBy, it) }
            kept += UserMessage(answered.joinToString("\n\n"))
        } else {
            recorder.note(session, CARRY_ON)
            kept += UserMessage(CARRY_ON)
        }
        // Saved before the round, so the new user message is kept whatever the round does.
        history.saveAll(conversation, kept)
        val hangup = Hangup()
        // Registered so that [stop] can hang up this turn.
        running[taskId] = hangup
        val answer = try {
            rounds.run(
                AgentRounds.Round(
                    agent = agent,
                    modelId = modelId,
                    session = session,
                    turns = kept.mapNotNull(::turnOf),
                    watch = object : RoundWatch {},
                    hangup = hangup,
                    reasoningEffort = agent.reasoningEffort,
                    lends = artifacts.shed(agent, session),
                ),
            )
        } catch (failure: RuntimeException) {
            log.info("Task {} stopped on a failure: {}", taskId, failure.message)
            // Any runtime failure of the round fails the task with its message.
            return end(fresh(taskId) ?: task, TaskStatus.FAILED, failure.message ?: failure.toString())
        } finally {
            // Removes only this turn's hangup, never a later one.
            running.remove(taskId, hangup)
        }
        // Read again because a stop may have ended the task during the round. Its answer is then
        // dropped.
        val after = fresh(taskId) ?: return TaskTurn.Over
        if (after.status.over) return TaskTurn.Over
        // Any non-blank answer ends the task as done.
        if (answer.text.isNotBlank()) {
            kept += AssistantMessage.builder().content(answer.text).build()
            history.saveAll(conversation, kept)
            after.result = answer.text
            return end(after, TaskStatus.DONE, null)
        }
        // Only a halted round whose tool results carry the awaiting-person marker parks the task.
        if (answer.halted && answer.added.any { it.toolCallId != null && AwaitingPerson.saidIn(it.content) }) {
            after.status = TaskStatus.WAITING
            after.waitingSince = OffsetDateTime.now()
            tasks.save(after)
            return TaskTurn.Parked(TaskProperties.POLL_WHILE_WAITING)
        }
        // A blank answer that waits on nobody is followed at once by the next turn.
        return TaskTurn.Working
    }

    /** Stops the task and hangs up its running turn; false when it had ended already. */
    fun stop(taskId: Long, by: String): Boolean {
        val task = tasks.findByIdOrNull(taskId) ?: return false
        if (task.status.over) return false
        end(task, TaskStatus.STOPPED, "Stopped by $by.")
        // Hung up after the stopped state is saved, so the turn, reading the task again, ends as
        // Over.
        running[taskId]?.hangUp()
        return true
    }

    private fun fresh(taskId: Long): Task? = tasks.findByIdOrNull(taskId)

    /**
     * A done task keeps no error, because [why] is null for it.
     */
    private fun end(task: Task, status: TaskStatus, why: String?): TaskTurn {
        task.status = status
        task.error = why
        task.finishedAt = OffsetDateTime.now()
        task.waitingSince = null
        tasks.save(task)
        return TaskTurn.Over
    }

    /**
     * Only user and assistant messages are passed on. Any other type is dropped.
     */
    private fun turnOf(message: Message): ChatTurn? = when (message.messageType) {
        MessageType.USER -> ChatTurn("user", message.text.orEmpty())
        MessageType.ASSISTANT -> ChatTurn("assistant", message.text.orEmpty())
        else -> null
    }

    companion object {
        /** The prefix of a task's LLM session key, `task:<id>`. */
        const val PREFIX = "task"

        /** What each turn after the first tells the agent. */
        const val CARRY_ON = "Carry on with the task. When it is done, answer with what came of it."

        /**
         * The memory's conversation id. It is "task-<id>", unlike the session key "task:<id>".
         */
        fun conversationOf(taskId: Long) = "task-$taskId"
    }
}
