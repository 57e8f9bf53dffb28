package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.server.chat.ChatTurnLedger
import io.telrarel.orknux.server.claude.ClaudeCodeChats
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.usage.PromptSource
import io.telrarel.orknux.server.usage.Prompter
import io.telrarel.orknux.server.usage.Prompting
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate
import tools.jackson.databind.ObjectMapper

/**
 * Quick chat questions answered in the background: written down, settled by a worker, and then read back by id.
 * A question is only ever settled out of WAITING. One in flight on this node is kept marked by a beat, and
 * [resumeQuiet] asks again a question whose beat has gone quiet. The finished answer is kept with the question.
 */
@Service
class QuickChatAsks(
    private val asks: QuickChatAskRepository,
    private val quickChat: QuickChat,
    private val quickChatModels: QuickChatModels,
    private val workspaces: WorkspaceRepository,
    private val claudeCode: ClaudeCodeChats,
    private val access: WorkspaceAccess,
    private val mapper: ObjectMapper,
    /** Says whether the server is stopping. */
    private val ledger: ChatTurnLedger,
    transactions: PlatformTransactionManager,
) : SmartLifecycle {

    private val log = LoggerFactory.getLogger(javaClass)
    private val writing = TransactionTemplate(transactions)

    /** Questions this node is answering now: a beat of them is said every few seconds while they are. */
    private val inHand = ConcurrentHashMap.newKeySet<Long>()

    /** Notified whenever a question is settled, so those waiting in [awaited] wake early. */
    private val settled = Object()

    /**
     * Eight daemon threads do the answering. A shut-down pool refuses new work, and submit treats
     * that as a RejectedExecutionException.
     */
    private val workers = Executors.newFixedThreadPool(WORKERS) { Thread(it, "quick-chat").apply { isDaemon = true } }

    private var clock: ScheduledExecutorService? = null

    @Volatile
    private var running = false

    /** Saves a conversation as a WAITING question and starts answering it in the background. */
    fun ask(
        workspaceId: Long,
        userId: String,
        messages: List<QuickChatMessage>,
        page: PageContext?,
        answeredBy: String?,
    ): QuickChatAsk {
        // The row is saved and committed before submit. The worker reads the question back by id,
        // so it must already be visible to it.
        val queued = requireNotNull(writing.execute {
            asks.save(
                QuickChatAsk(
                    workspaceId = workspaceId,
                    userId = userId,
                    messages = mapper.writeValueAsString(messages.map { mapOf("role" to it.role, "content" to it.content) }),
                    pageLabel = page?.label?.take(500),
                    pagePath = page?.path?.take(2000),
                    answeredBy = answeredBy,
                )
            )
        })
        submit(requireNotNull(queued.id))
        return queued
    }

    /** The question belonging to [userId] in [workspaceId]; another person's is as absent as an unknown one. */
    fun of(id: Long, workspaceId: Long, userId: String): QuickChatAsk? =
        asks.findById(id).orElse(null)?.takeIf { it.workspaceId == workspaceId && it.userId == userId }

    /** Waits up to [seconds] for the question to be answered, then admits it is still being answered. */
    fun awaited(id: Long, workspaceId: Long, userId: String, seconds: Long): QuickChatAsk? {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val ask = of(id, workspaceId, userId) ?: return null
            if (ask.status != QuickChatAskStatus.WAITING) return ask
            // If the deadline has already passed, left is zero or less, and a WAITING question is
            // returned as it stands. A call with zero seconds therefore reads the question only
            // once.
            val left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (left <= 0) return ask
            // The wait is capped at one second because a question settled on another node sends no
            // notify here. The loop then reads the database again to see it.
            synchronized(settled) { settled.wait(minOf(left, 1000L)) }
        }
    }

    /** Settled STOPPED if it is still waiting; an already settled question is kept. False if there is no such question. */
    fun stop(id: Long, workspaceId: Long, userId: String): Boolean = writing.execute {
        // The read and the write happen in one transaction. A question settled in between is still
        // kept by settle's own WAITING check.
        val ask = of(id, workspaceId, userId) ?: return@execute false
        if (ask.status == QuickChatAskStatus.WAITING) {
            ask.status = QuickChatAskStatus.STOPPED
            ask.finishedAt = OffsetDateTime.now()
            asks.save(ask)
        }
        // This returns true for a question that exists even when it was already settled, so the
        // caller cannot tell whether stopping changed anything.
        true
    } == true

    /** Forgets the chat, so the next question is the first of a new thread. */
    fun clear(workspaceId: Long, userId: String) =
        writing.executeWithoutResult { asks.clear(workspaceId, userId) }

    /**
     * The newest uncleared thread for this pane: what was asked, and where its answer stands. An ANSWERED question
     * carries its answer as the last turn, a WAITING one the question's id, and a FAILED one its error.
     */
    fun thread(workspaceId: Long, userId: String): QuickChatThread {
        val live = asks.findFirstByWorkspaceIdAndUserIdAndClearedFalseOrderByIdDesc(workspaceId, userId)
            ?: return QuickChatThread(emptyList(), null, null)
        // Stored roles are narrowed to user or assistant. An unreadable conversation gives an
        // empty list of turns.
        val turns = conversationOf(live).map { mapOf("role" to it.role, "content" to it.content) }
        // If the result cannot be read or has no answer, this is null, and an ANSWERED thread then
        // shows an empty assistant turn.
        val answer = live.result?.let { runCatching { mapper.readTree(it).path("answer").asString() }.getOrNull() }
        return when (live.status) {
            QuickChatAskStatus.ANSWERED -> QuickChatThread(turns + mapOf("role" to "assistant", "content" to (answer ?: "")), null, null)
            QuickChatAskStatus.WAITING -> QuickChatThread(turns, live.id, null)
            QuickChatAskStatus.FAILED -> QuickChatThread(turns, null, live.error)
            QuickChatAskStatus.STOPPED -> QuickChatThread(turns, null, null)
        }
    }

    /** The stored result of [ask], or an empty map when there is none or it cannot be read. */
    fun resultOf(ask: QuickChatAsk): Map<String, Any?> {
        val stored = ask.result
        // The cast is unchecked. Anything that does not parse as a JSON object gives an empty map.
        return if (stored != null) runCatching { mapper.readValue(stored, Map::class.java) as Map<String, Any?> }.getOrNull() ?: emptyMap()
        else emptyMap()
    }

    /**
     * Asks again the WAITING questions whose beat went quiet before [before]. One asked again [most] times already,
     * or one Claude Code was answering, is settled FAILED instead. Returns how many were asked again.
     */
    fun resumeQuiet(before: OffsetDateTime, most: Int): Int {
        var resumed = 0
        for (quiet in asks.findByStatusAndBeatAtBeforeOrderByBeatAtAsc(QuickChatAskStatus.WAITING, before)) {
            val id = requireNotNull(quiet.id)
            // Still held on this node: only the beat went quiet, so it is renewed instead of asked again.
            if (id in inHand) {
                // Renewing here keeps later sweeps and other nodes from claiming a question that
                // this node is still working on.
                writing.executeWithoutResult { asks.beat(listOf(id), OffsetDateTime.now()) }
                continue
            }
            // Questions are checked against the limit before any claim. A question cut off again
            // and again therefore fails instead of being asked without end.
            if (quiet.resumes >= most) {
                settle(id, QuickChatAskStatus.FAILED, error = "The server stopped while this was being answered. Ask again.")
                continue
            }
            // Claude Code may already have acted on the question, so it is not asked again.
            if (quiet.answeredBy == "CLAUDE_CODE") {
                settle(id, QuickChatAskStatus.FAILED, error = "The server restarted while your Claude Code was answering, so it was not asked again - it may have done it already. Ask again if it still matters.")
                continue
            }
            // Only the node whose claim matches the beat it saw asks it again.
            val claimed = writing.execute { asks.claim(id, quiet.beatAt, OffsetDateTime.now(), QuickChatAskStatus.WAITING) }
            // Zero rows means the beat moved since it was read, so another node has taken the
            // question or settled it; a null result from the template counts as not claimed as
            // well.
            if (claimed ?: 0 != 0) {
                log.info("Quick chat question {} was cut off; asking it again", id)
                submit(id)
                resumed++
            }
        }
        return resumed
    }

    /**
     * The error a failed question shows: the message of one of our own exceptions, or else a generic line naming
     * the exception's class.
     */
    private fun failedWith(failure: Exception): String {
        // Only our own exceptions show their message, and only when it is not blank. Any other
        // exception shows just its simple class name.
        val ours = failure::class.java.name.startsWith("io.telrarel.orknux.") && !failure.message.isNullOrBlank()
        return if (ours) failure.message!! else "The answer stopped on an error in the server: ${failure::class.java.simpleName}"
    }

    /** Asks a question the server has accepted but not answered - if this node does not already have it in hand. */
    private fun submit(id: Long) {
        // The set decides who holds the question. A second submit of an id already held returns
        // here, so one question is never answered twice at once on this node.
        if (!inHand.add(id)) return
        try {
            workers.execute {
                try {
                    answer(id)
                } catch (failure: Exception) {
                    // A stopping node leaves the question WAITING so it can be asked again.
                    if (ledger.stopping) return@execute
                    log.warn("Quick chat question {} could not be answered", id, failure)
                    settle(id, QuickChatAskStatus.FAILED, error = failedWith(failure))
                } finally {
                    // This runs on success, failure and the stopping return alike. Without it the
                    // beat would keep marking a finished question as held forever.
                    inHand.remove(id)
                }
            }
        } catch (refused: RejectedExecutionException) {
            // The pool is shut down; the question stays WAITING for the sweep.
            inHand.remove(id)
            log.warn("Quick chat question {} could not be started; it is asked again by the sweep", id)
        }
    }

    /** Answers one question as the database has it. */
    private fun answer(id: Long) {
        val ask = asks.findById(id).orElse(null) ?: return
        if (ask.status != QuickChatAskStatus.WAITING) return
        val workspace = workspaces.findById(ask.workspaceId).orElse(null) ?: run {
            settle(id, QuickChatAskStatus.FAILED, error = "The workspace is gone.")
            return
        }
        val turns = conversationOf(ask).map { ChatTurn(it.role, it.content) }
        // The page context is dropped only when both label and path are null.
        val page = if (ask.pageLabel == null && ask.pagePath == null) null else PageContext(ask.pageLabel, ask.pagePath)
        if (ask.answeredBy == "CLAUDE_CODE") {
            // Claude Code is asked the last user turn; its reply is settled as the answer.
            settle(id, QuickChatAskStatus.ANSWERED, mapOf("answer" to claudeCode.askAbout(
                ask.userId, ask.workspaceId, page?.label, page?.path,
                turns.lastOrNull { it.role == "user" }?.content.orEmpty(),
            )))
            return
        }
        val modelId = quickChatModels.of(workspace) ?: run {
            settle(id, QuickChatAskStatus.FAILED, error = "This workspace has no quick chat model.")
            return
        }
        // Answered as the person who asked, in the workspace they asked in, and charged to them.
        val written = access.actingIn(ask.workspaceId, ask.userId) {
            Prompting.by(Prompter(PromptSource.ORKNUX, ask.userId)) {
                quickChat.answer(modelId, ask.workspaceId, workspace.quickChatMayWrite, page, turns, ask.userId)
            }
        }
        // While stopping, only an answer is kept; anything else stays WAITING to be asked again.
        if (ledger.stopping && written.completion !is ChatCompletion.Answered) return
        when (val outcome = written.completion) {
            is ChatCompletion.Answered -> settle(id, QuickChatAskStatus.ANSWERED, QuickChatAPI.answerOf(outcome, written))
            is ChatCompletion.Failed -> settle(id, QuickChatAskStatus.FAILED, error = outcome.reason)
            is ChatCompletion.CalledTools -> settle(id, QuickChatAskStatus.FAILED, error = "The model asked for a tool and stopped.")
        }
    }

    /** Settles [id] - unless it is no longer WAITING. */
    private fun settle(id: Long, status: QuickChatAskStatus, result: Map<String, Any?>? = null, error: String? = null) {
        writing.executeWithoutResult {
            val ask = asks.findById(id).orElse(null) ?: return@executeWithoutResult
            // A question settled STOPPED, or settled by another node, is never overwritten. This
            // is what makes settling possible only out of WAITING.
            if (ask.status != QuickChatAskStatus.WAITING) return@executeWithoutResult
            ask.status = status
            ask.result = result?.let { mapper.writeValueAsString(it) }
            ask.error = error
            ask.finishedAt = OffsetDateTime.now()
            asks.save(ask)
        }
        // Wakes those waiting in awaited.
        synchronized(settled) { settled.notifyAll() }
    }

    /** The conversation stored with [ask]; any role other than assistant is read as user. */
    private fun conversationOf(ask: QuickChatAsk): List<QuickChatMessage> = try {
        val turns = mapper.readTree(ask.messages)
        turns.values().map { QuickChatMessage(if (it.path("role").asString() == "assistant") "assistant" else "user", it.path("content").asString()) }
    } catch (config: Throwable) {
        // An unreadable conversation is read as empty.
        emptyList()
    }

    override fun start() {
        val service = Executors.newSingleThreadScheduledExecutor { Thread(it, "quick-chat-beat").apply { isDaemon = true } }
        // The first beat comes five seconds after start, and each later one five seconds after the
        // previous one ends.
        service.scheduleWithFixedDelay({ beat() }, 5, 5, TimeUnit.SECONDS)
        clock = service
        running = true
    }

    /** Says which questions are being answered on this node. */
    private fun beat() {
        // This is a snapshot, so the write never sees the set change while it iterates. An empty
        // set writes nothing.
        val busy = inHand.toSet()
        if (busy.isEmpty()) return
        try {
            writing.executeWithoutResult { asks.beat(busy, OffsetDateTime.now()) }
        } catch (unsaid: Throwable) {
            // A missed beat is only warned about; the next one carries the word.
            log.warn("Could not say {} quick chat question(s) are still being answered", busy.size, unsaid)
        }
    }

    /** Stops the beat and hands over what this node is answering. */
    override fun stop() {
        running = false
        // The beat is stopped before handing over. Otherwise a late beat could write the current
        // time over HANDED_OVER.
        clock?.shutdownNow()
        clock = null
        // The questions still in hand are marked as handed over, so another node asks them again.
        inHand.toSet().takeIf { it.isNotEmpty() }?.let { busy ->
            try {
                // The questions are stamped with HANDED_OVER instead of the current time, so the
                // beat counts as quiet for the next sweep at once.
                writing.executeWithoutResult { asks.beat(busy, ChatTurnLedger.HANDED_OVER) }
            } catch (unsaid: Throwable) {
                log.warn("Could not hand over the quick chat questions being answered", unsaid)
            }
        }
    }

    override fun isRunning(): Boolean = running

    // A high phase: SmartLifecycle stops higher phases first.
    override fun getPhase(): Int = Int.MAX_VALUE - 11

    private companion object {
        /** Questions answered at once on this node. */
        const val WORKERS = 8
    }
}
