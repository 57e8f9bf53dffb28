package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.cluster.ClusterLeader
import io.telrarel.orknux.server.claude.ClaudeCodeChats
import io.telrarel.orknux.server.mcp.QuickChatAsks
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.SmartLifecycle
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Finds the chat answers a restart cut off and answers them again, and resumes quick chat
 * asks that went quiet.
 *
 * A turn still being answered on this very instance is only stamped and passed over, so it
 * is not answered twice.
 */
@Component
class ChatTurnSweeper(
    private val turns: ChatTurnRepository,
    private val chats: ChatSessionRepository,
    private val generations: ChatGenerations,
    private val wake: ChatWake,
    private val tuning: Tuning,
    @Lazy private val quickChats: QuickChatAsks,
    private val claudeCode: ObjectProvider<ClaudeCodeChats>,
    @Value("\${orknux.chat.resume.enabled:true}") private val enabled: Boolean,
    transactions: PlatformTransactionManager,
    private val leader: ClusterLeader = ClusterLeader.alone(),
) : SmartLifecycle {

    private val log = LoggerFactory.getLogger(javaClass)

    /** Runs each write in its own transaction. */
    private val writing = TransactionTemplate(transactions)

    private var clock: ScheduledExecutorService? = null

    @Volatile
    private var running = false

    override fun start() {
        if (!enabled) {
            log.info("Chat answers cut off by a restart are not looked for on a timer")
            return
        }
        // A daemon thread keeps the sweep from holding the process open at shutdown.
        val scheduled = Executors.newSingleThreadScheduledExecutor { runnable ->
            val thread = Thread(runnable, "chat-turn-sweep")
            thread.isDaemon = true
            thread
        }
        // A fixed delay counts from the end of one pass, so a slow pass never overlaps the next.
        scheduled.scheduleWithFixedDelay(::pass, FIRST_SECONDS, EVERY_SECONDS, TimeUnit.SECONDS)
        clock = scheduled
        running = true
    }

    /**
     * The running flag is cleared before shutdown, and shutdownNow interrupts a pass that is still
     * running.
     */
    override fun stop() {
        running = false
        clock?.shutdownNow()
        clock = null
    }

    override fun isRunning() = running

    private fun pass() {
        // One finds a timed-out turn and answers it again; two would find and answer the
        // same one, so only the instance that leads the cluster passes at all.
        if (!leader.leads()) return
        // A failure is logged and swallowed, because an exception thrown out of a scheduled task
        // would stop all later runs.
        runCatching { sweep() }.onFailure { log.warn("Could not look for cut-off chat answers", it) }
    }

    /**
     * Answers again the chats and quick chat asks whose answers went quiet.
     *
     * @return how many were answered again.
     */
    fun sweep(): Int = sweepChats() +
        quickChats.resumeQuiet(quietSince(), tuning.get(Tunable.CHAT_RESUMES))

    /** A turn quiet since before this is taken as cut off. */
    private fun quietSince(): OffsetDateTime =
        OffsetDateTime.now().minusSeconds(tuning.get(Tunable.CHAT_RESUME_AFTER_SECONDS).toLong())

    /**
     * Each turn is handled on its own, and each write runs in its own transaction, so a failure on
     * one turn does not undo the stamps or deletes already made for earlier ones.
     */
    private fun sweepChats(): Int {
        val resumes = tuning.get(Tunable.CHAT_RESUMES)
        var resumed = 0
        // The oldest quiet turns come first, so the longest-silent chats are looked at before
        // newer ones.
        for (turn in turns.findByBeatAtBeforeOrderByBeatAtAsc(quietSince())) {
            val id = turn.chatId
            // A turn still running on this instance is only stamped, so it is not answered
            // a second time.
            if (generations.answering(id)) {
                writing.executeWithoutResult { turns.beat(listOf(id), OffsetDateTime.now()) }
                continue
            }
            val chat = chats.findById(id).orElse(null)
            // A chat that is gone, or a Claude Code chat, is not answered here; its turn is dropped.
            if (chat == null || claudeCode.ifAvailable?.isClaudeCode(chat) == true) {
                writing.executeWithoutResult { turns.deleteById(id) }
                continue
            }
            // Once a turn has been resumed as many times as the tuning allows, it is dropped
            // rather than tried once more.
            if (turn.resumes >= resumes) {
                log.warn("Chat {}'s answer was cut off {} time(s) and is not answered again", id, turn.resumes)
                writing.executeWithoutResult { turns.deleteById(id) }
                continue
            }
            // Take the turn from under the silent instance; only the instance that wins gets to
            // answer it.
            val taken = writing.execute {
                // The claim is conditioned on the beat time read above; a zero count means another
                // instance took or stamped the turn in between, and this one leaves it alone.
                turns.claim(id, turn.beatAt, OffsetDateTime.now())
            } ?: 0
            if (taken == 0) continue

            log.info("Chat {}'s answer was cut off; answering it again", id)
            // A chat that cannot be woken has its turn dropped, so the sweep does not find it
            // again on the next pass.
            if (wake.resume(id)) {
                resumed++
            } else {
                writing.executeWithoutResult { turns.deleteById(id) }
            }
        }
        return resumed
    }

    private companion object {
        /** How often the sweep comes round, and how long after start the first time. */
        const val FIRST_SECONDS = 10L
        /**
         * The first pass comes 10 seconds after start, then again 15 seconds after each pass ends.
         */
        const val EVERY_SECONDS = 15L
    }
}
