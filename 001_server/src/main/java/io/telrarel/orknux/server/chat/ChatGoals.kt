/*
 * Drives a goal on a chat through repeated agent turns until a reviewer agent judges its condition
 * met or its turns run out. start validates the request, stops any running goal, saves the new
 * goal at iteration 1, creates a temporary reviewer agent, stores that agent's id on the goal and
 * usually briefs the agent. Each time the chat's generations go idle, turnEnded hands a review to
 * a daemon pool. review asks the reviewer model for a JSON verdict, then either ends the goal or
 * saves the next iteration and posts a briefing with the feedback. end saves the final status,
 * removes the reviewer agent and records an audit entry, and the reviewing set keeps two reviews
 * of one goal from overlapping.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.TemporaryAgents
import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionInbox
import io.telrarel.orknux.server.llm.SessionScratchpadService
import io.telrarel.orknux.server.llm.SessionSpend
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.slf4j.LoggerFactory
import org.springframework.ai.chat.memory.ChatMemoryRepository
import org.springframework.ai.chat.messages.MessageType
import org.springframework.context.annotation.Lazy
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate
import tools.jackson.databind.ObjectMapper

/**
 * Runs goals set on chats.
 *
 * When a turn of a chat with a running goal ends, a reviewer agent judges
 * whether the condition is met. The goal then ends as met or exhausted, or the
 * agent is briefed with the reviewer's feedback for another turn.
 */
@Service
class ChatGoals(
    private val goals: ChatGoalRepository,
    private val chats: ChatSessionRepository,
    @Lazy private val chatService: ChatService,
    private val agents: AgentRepository,
    private val temporary: TemporaryAgents,
    private val history: ChatMemoryRepository,
    private val pads: SessionScratchpadService,
    private val models: ModelChatClient,
    private val modelInfo: ModelService,
    private val spend: SessionSpend,
    private val inbox: SessionInbox,
    private val generations: ChatGenerations,
    private val audit: WorkspaceAuditRecorder,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
    transactions: PlatformTransactionManager,
) {
    /**
     * Each write to a goal runs in its own transaction; execute returns the lambda's value, which
     * callers assert non-null except in review, where null means the goal is no longer running.
     */
    private val writing = TransactionTemplate(transactions)

    // Goals whose review is in flight, so a goal is not reviewed twice at once.
    private val reviewing: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()

    // Reviews run off the thread that ended the turn, on daemon threads.
    private val reviews: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "chat-goal").apply { isDaemon = true }
    }

    init {
        // Registered once at construction, so every idle notification, for any chat, reaches
        // turnEnded; chats without a running goal return there at once.
        generations.whenIdle { chatId -> turnEnded(chatId) }
    }

    /**
     * The goal with the highest id counts as the chat's current one, whatever its status, so older
     * goals are never consulted.
     */
    fun current(chatId: Long): ChatGoal? = goals.findFirstByChatIdOrderByIdDesc(chatId)

    /**
     * Sets a goal on a chat, stopping any goal already running there. Refuses
     * when the chat has no agent or goal session, the goal or condition is
     * empty, the number of turns is out of range, or the reviewer model is not
     * one the agent may use.
     */
    fun start(chatId: Long, asked: GoalRequest, by: String, working: Boolean = false): ChatGoal {
        // A chat without an agent id and an agent id whose agent no longer exists both raise the
        // same no-agent exception.
        val chat = chats.findByIdOrNull(chatId) ?: throw ChatSessionNotFoundException(chatId)
        val agentId = chat.agentId ?: throw ChatGoalNoAgentException()
        val agent = agents.findByIdOrNull(agentId) ?: throw ChatGoalNoAgentException()

        val goal = asked.goal.trim()
        val condition = asked.condition.trim()
        when {
            goal.isEmpty() -> throw ChatGoalEmptyException()
            condition.isEmpty() -> throw ChatGoalConditionMissingException()
        }
        val ceiling = tuning.get(Tunable.GOAL_ITERATIONS_MOST)
        // An explicit maxIterations is not clamped: with a ceiling of 10, asking for 12 is
        // refused. Only the default is capped, so a default of 15 becomes 10.
        val turns = asked.maxIterations ?: tuning.get(Tunable.GOAL_ITERATIONS_DEFAULT).coerceAtMost(ceiling)
        // Zero or negative turn counts are refused as well.
        if (turns !in 1..ceiling) throw ChatGoalTurnsOutOfRangeException(ceiling, turns)

        // The model check comes before any goal is stopped or saved, so a refused model leaves a
        // running goal untouched.
        val reviewerModel = reviewerModel(agent, asked.reviewerModelId)

        val session = chatService.goalSession(chatId) ?: throw ChatGoalNoAgentException()
        // Ending the old goal through end also removes its reviewer agent and records the
        // replacement in the audit log.
        current(chatId)?.takeIf { it.status == ChatGoalStatus.RUNNING }?.let {
            end(it, ChatGoalStatus.STOPPED, "Replaced by a new goal.", by)
        }
        // Blank reviewer instructions become null, so no suffix is appended below.
        val instructions = asked.reviewerInstructions?.trim()?.ifEmpty { null }
        // The goal is saved before the reviewer exists because the reviewer's name includes the
        // goal's generated id.
        val made = writing.execute {
            goals.save(
                ChatGoal(
                    workspaceId = chat.workspaceId,
                    llmSessionId = session,
                    chatId = chatId,
                    goal = goal,
                    condition = condition,
                    maxIterations = turns,
                    iteration = 1,
                    reviewerModelId = reviewerModel,
                    reviewerInstructions = instructions,
                    startedBy = by,
                )
            )
        }!!
        // Custom instructions follow the fixed reviewer instructions after a blank line.
        val suffix = made.reviewerInstructions?.let { "\n\n$it" } ?: ""
        val reviewer = temporary.createReviewer(
            agent, session, "Reviewer of goal ${made.id}", reviewerModel, REVIEWER_INSTRUCTIONS + suffix
        )
        // The goal is re-read in a second transaction to attach the reviewer's id. The returned
        // goal is this one, not made.
        val held = writing.execute {
            val stored = goals.findByIdOrNull(requireNotNull(made.id))!!
            stored.reviewerAgentId = reviewer.id
            goals.save(stored)
        }!!

        audit.record(chat.workspaceId, WorkspaceAuditCategory.CHAT, "Goal set in chat ${chat.title}: $goal")
        // An agent not already mid-turn is briefed straight away.
        if (!working) {
            // The first briefing passes no feedback, so it shows iteration 1 without a reviewer
            // judgement.
            inbox.post(session, SessionEventKind.ANSWER, briefing(held, null))
        }
        return held
    }

    fun stop(chatId: Long, by: String): ChatGoal? {
        val goal = current(chatId)
        // Only a running goal is stopped, with null feedback, so its last feedback is kept.
        if (goal != null && goal.status == ChatGoalStatus.RUNNING) return end(goal, ChatGoalStatus.STOPPED, null, by)
        // Re-queried, this returns the latest goal as it now stands, or null when the chat never
        // had one.
        return current(chatId)
    }

    /** What the agent is told when the goal starts and on every turn of it. */
    fun briefing(goal: ChatGoal, feedback: String?): String = buildString {
        // The header reads, for example, "iteration 2 of 5", taken from the goal as saved.
        append("Goal · iteration ${goal.iteration} of ${goal.maxIterations}.\n")
        append(
            "You are working towards a goal set in this conversation. Work on it now, in this turn; when the " +
                "turn ends a reviewer judges whether the condition is met, and if it is not you are given its " +
                "feedback and another turn.\n\n"
        )
        append("Goal: ${goal.goal}\n")
        append("Condition: ${goal.condition}\n")
        // Feedback appears only on briefings after a not-met verdict; start passes null.
        if (feedback != null) {
            append("\nThe reviewer judged your last turn: the condition is not met yet.\nFeedback: $feedback\n")
        }
    }

    /**
     * A turn ended: if the chat has a running goal, the reviewer judges it off
     * the thread that ended the turn.
     */
    private fun turnEnded(chatId: Long) {
        // A chat whose latest goal has ended returns here even if an older goal is still marked
        // running.
        val goal = current(chatId)?.takeIf { it.status == ChatGoalStatus.RUNNING } ?: return
        val id = requireNotNull(goal.id)
        // A second notification for a goal already under review is dropped, not queued.
        if (!reviewing.add(id)) return // already being reviewed

        reviews.execute {
            try {
                review(id)
            } catch (failure: Exception) {
                // A goal that cannot be reviewed is stopped rather than left running.
                log.warn("Goal {} could not be reviewed: {}", id, failure.message)
                goals.findByIdOrNull(id)?.takeIf { it.status == ChatGoalStatus.RUNNING }?.let {
                    end(it, ChatGoalStatus.STOPPED, "The reviewer could not judge it: ${failure.message}", "Orknux")
                }
            } finally {
                // Removal in finally lets a later turn be reviewed even after a failure.
                reviewing.remove(id)
            }
        }
    }

    private fun review(id: Long) {
        // Re-read because the goal may have been stopped or replaced between scheduling and
        // running. A missing chat returns silently and leaves the goal running.
        val goal = goals.findByIdOrNull(id)?.takeIf { it.status == ChatGoalStatus.RUNNING } ?: return
        val chatId = goal.chatId ?: return
        val chat = chats.findByIdOrNull(chatId) ?: return
        // When the reviewer agent is gone, its custom instructions are lost and the fixed
        // instructions are used below.
        val reviewer = goal.reviewerAgentId?.let { agents.findByIdOrNull(it) }

        // The reviewer judges the turn by the agent's last answer and its files,
        // each cut to the review budget.
        val budget = tuning.get(Tunable.GOAL_REVIEW_CHARS)
        // The last assistant message in the chat's memory is judged; with none, the prompt shows
        // "(nothing)".
        val answer = history.findByConversationId(chat.conversationId)
            .lastOrNull { it.messageType == MessageType.ASSISTANT }?.text.orEmpty()
        // Each file is cut to the budget on its own, so three files with a budget of 4000 can
        // carry up to 12000 characters of content.
        val files = pads.list(goal.llmSessionId).joinToString("\n\n") { pad ->
            "--- ${pad.name}${pad.description?.let { " ($it)" }.orEmpty()}\n${pad.content.take(budget)}"
        }
        val system = reviewer?.systemPrompt ?: REVIEWER_INSTRUCTIONS
        val prompt = buildString {
            append("Goal: ${goal.goal}\n")
            append("Condition: ${goal.condition}\n")
            append("Iteration ${goal.iteration} of ${goal.maxIterations}.\n\n")
            append("What the agent answered at the end of this turn:\n${answer.take(budget).ifBlank { "(nothing)" }}\n\n")
            if (files.isBlank()) append("It has no files in this conversation.\n\n")
            else append("Its files in this conversation:\n$files\n\n")
            append(VERDICT)
        }
        val said = models.complete(
            goal.reviewerModelId,
            listOf(ChatTurn("system", system), ChatTurn("user", prompt)),
        )
        // A failure to record spend is ignored so the verdict still applies.
        runCatching { spend.add(goal.llmSessionId, goal.reviewerModelId, said) }
        val verdict = when (said) {
            is ChatCompletion.Answered -> verdictIn(said.content)
            // A tool call counts as not met.
            is ChatCompletion.CalledTools -> Verdict(false, "The reviewer asked for a tool instead of judging.")
            is ChatCompletion.Failed -> {
                // A failed completion ends the goal at once, whatever iteration it is on.
                end(goal, ChatGoalStatus.STOPPED, "The reviewer could not answer: ${said.reason}", "Orknux")
                return
            }
        }

        when {
            // Met is checked before exhaustion, so a goal met on its last turn ends as MET.
            verdict.met -> end(goal, ChatGoalStatus.MET, verdict.feedback, "Orknux")
            // For example, a not-met verdict at iteration 3 of 3 ends the goal as EXHAUSTED, while
            // at 2 of 3 the agent gets iteration 3.
            goal.iteration >= goal.maxIterations ->
                end(goal, ChatGoalStatus.EXHAUSTED, verdict.feedback, "Orknux")
            else -> {
                val next = writing.execute {
                    // Re-read: the goal may have stopped while the reviewer was
                    // judging.
                    val held = goals.findByIdOrNull(id)?.takeIf { it.status == ChatGoalStatus.RUNNING }
                        ?: return@execute null
                    // The saved goal carries the new number, so the briefing below shows it.
                    held.iteration += 1
                    held.lastFeedback = verdict.feedback
                    held.updatedAt = OffsetDateTime.now()
                    goals.save(held)
                } ?: return
                // The briefing is posted only after the save commits; a goal stopped meanwhile
                // gets none.
                inbox.post(next.llmSessionId, SessionEventKind.ANSWER, briefing(next, verdict.feedback))
            }
        }
    }

    private fun end(goal: ChatGoal, status: ChatGoalStatus, feedback: String?, by: String): ChatGoal {
        val ended = writing.execute {
            // Only the passed goal's id is used; the current row is re-read so a concurrent change
            // is not overwritten with stale fields.
            val held = goals.findByIdOrNull(requireNotNull(goal.id))!!
            held.status = status
            // Null feedback keeps whatever feedback the goal already had.
            if (feedback != null) held.lastFeedback = feedback
            held.updatedAt = OffsetDateTime.now()
            goals.save(held)
        }!!
        // A failure to remove the reviewer agent is ignored so the goal still ends and is audited.
        ended.reviewerAgentId?.let { runCatching { temporary.remove(it, by) } }

        // The title falls back to the chat id when the chat row is gone.
        val title = ended.chatId?.let { chats.findByIdOrNull(it)?.title } ?: ended.chatId
        val how = when (status) {
            // For MET this shows the iteration reached, e.g. "met after 2 of 5 turns"; EXHAUSTED
            // always quotes the full count.
            ChatGoalStatus.MET -> "met after ${ended.iteration} of ${ended.maxIterations} turns"
            ChatGoalStatus.EXHAUSTED -> "not met after ${ended.maxIterations} turns"
            ChatGoalStatus.STOPPED -> "stopped by $by"
            ChatGoalStatus.RUNNING -> "running"
        }
        audit.recordAutomated(
            ended.workspaceId, WorkspaceAuditCategory.CHAT, "Goal in chat $title $how", by,
        )
        return ended
    }

    private fun reviewerModel(agent: Agent, asked: Long?): Long {
        if (asked == null) {
            // The agent's own model by default.
            return agent.modelId ?: throw ChatGoalReviewerMissingException(agent.name)
        }
        // Otherwise it must be the agent's model or one the agent may create with.
        val allowed = agent.modelId == asked || agent.creatableModelIds.contains(asked)
        // The error names the allowed models once each, leaving out ids that modelInfo does not
        // know.
        if (!allowed) {
            throw ChatGoalReviewerRefusedException(
                model = modelInfo.model(asked)?.name ?: "Model $asked",
                agent = agent.name,
                allowed = (listOfNotNull(agent.modelId) + agent.creatableModelIds)
                    .distinct()
                    .mapNotNull { modelInfo.model(it)?.name },
            )
        }
        return asked
    }

    internal fun verdictIn(said: String): Verdict {
        // Takes the text from the first '{' to the last '}', so 'Verdict: {"met": true} done'
        // yields '{"met": true}'. No '{', or no '}' after it, gives null.
        val reading = said.indexOf('{').takeIf { it >= 0 }
            ?.let { start -> said.lastIndexOf('}').takeIf { it > start }?.let { said.substring(start, it + 1) } }
        // Unparseable JSON, or JSON without "met", falls through to the not-met verdict below.
        val parsed = reading?.let { runCatching { mapper.readTree(it) }.getOrNull() }
        if (parsed != null && parsed.has("met")) {
            // A boolean is used as is; otherwise only the string "true", in any case, counts as
            // met, so "yes" or 1 count as not met.
            val met = parsed.path("met").let { node ->
                if (node.isBoolean) node.asBoolean() else node.asString().equals("true", ignoreCase = true)
            }
            // Non-string feedback is kept as its JSON text; empty feedback becomes "Met." or "Not
            // met." to match the verdict.
            val feedback = parsed.path("feedback").let { if (it.isString) it.asString() else it.toString() }
                .trim()
                .ifEmpty { if (met) "Met." else "Not met." }
            return Verdict(met, feedback)
        }
        // Nothing structured: the reply is taken as feedback, and the condition
        // as not met.
        return Verdict(false, said.trim().ifEmpty { "The reviewer said nothing." })
    }

    data class Verdict(val met: Boolean, val feedback: String)

    companion object {
        private val log = LoggerFactory.getLogger(ChatGoals::class.java)

        /**
         * Appended last in every review prompt; verdictIn expects this shape.
         */
        private const val VERDICT = """Answer with JSON alone: {"met": true or false, "feedback": "one or two sentences"}."""

        /**
         * Used both as the base prompt when the reviewer agent is created and as the fallback
         * system prompt when that agent cannot be found.
         */
        const val REVIEWER_INSTRUCTIONS = """You review another agent's work towards a goal. Judge whether the condition is met, strictly: met only when what you are shown plainly satisfies it, not when it is close or promised. If it is not met, say concretely what is missing or wrong and what to do next. You change nothing yourself."""
    }
}
