package io.telrarel.orknux.server.chat

import java.time.OffsetDateTime
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Writes down the turns of the chats whose answer is being written.
 *
 * Beginning a durable answer writes its chat's turn down, and the chat going idle lets
 * it go. While answers run, their turns are beaten every [BEAT_SECONDS] seconds. When
 * the process stops, the turns still being answered are marked as handed over
 * ([HANDED_OVER]) instead of being let go of.
 *
 * Writing a turn down never throws into the generation it belongs to: a row that could not
 * be written is logged, and the answer is still underneath it.
 */
@Component
class ChatTurnLedger(
    private val turns: ChatTurnRepository,
    private val generations: ChatGenerations,
    transactions: PlatformTransactionManager,
) : SmartLifecycle {

    private val log = LoggerFactory.getLogger(javaClass)

    private val writing = TransactionTemplate(transactions)

    private var clock: ScheduledExecutorService? = null

    @Volatile
    final var stopping = false
        private set

    @Volatile
    private var running = false

    init {
        // The returned count, or null on failure, is stored on the generation as its take.
        generations.whenBusy { chatId, generation ->
            if (generation.durable) generation.take = began(chatId)
        }
        generations.whenIdle { chatId ->
            // While stopping the row is kept to be handed over; a chat answering again keeps its turn.
            if (!stopping && !generations.answering(chatId)) ended(chatId)
        }
    }

    /**
     * Writes down the chat's turn, or beats it if it is already written down, and returns
     * how many times it has been resumed; null if it could not be written.
     */
    fun began(chatId: Long): Int? = runCatching {
        writing.execute {
            // A missing row is written fresh with resumes 0. An existing one only gets its beat
            // moved, so its resumes count is kept.
            val held = turns.findById(chatId).orElse(null)
            if (held == null) {
                turns.save(ChatTurnRecord(chatId)).resumes
            } else {
                held.beatAt = OffsetDateTime.now()
                turns.save(held).resumes
            }
        }
    }.onFailure {
        // The exception is passed as the last argument, after the placeholder values, so SLF4J
        // logs its stack trace.
        log.warn("Chat {}'s turn could not be written down; a restart would lose it", chatId, it)
    }.getOrNull()

    /** Lets go of the chat's turn once its answer is over. */
    fun ended(chatId: Long) {
        runCatching {
            // The existence check keeps deleteById from failing on a row that is already gone. An
            // idle chat with no row counts as done.
            writing.executeWithoutResult { if (turns.existsById(chatId)) turns.deleteById(chatId) }
        }.onFailure {
            log.warn("Chat {}'s finished turn could not be let go of", chatId, it)
        }
    }

    /** Counts every turn [ChatGenerations] knows to be still in work as alive. */
    fun beat() {
        val held = generations.answeringChats()
        if (held.isEmpty()) return
        runCatching {
            // beat returns only the rows that exist. Three answering chats with one row gone gives
            // 2, which sends the missing one to began.
            val beaten = writing.execute { turns.beat(held, OffsetDateTime.now()) } ?: 0
            // Chats still answering durably whose row is missing are written down again.
            if (beaten < held.size) {
                // Only durable generations get a row back. Others are skipped here and miss again
                // on the next beat.
                held.filterNot { turns.existsById(it) }.forEach { lost ->
                    generations.current(lost)?.takeIf { it.durable }?.let { it.take = began(lost) }
                }
            }
        }.onFailure {
            log.warn("Could not say {} chat turn(s) are still being answered", held.size, it)
        }
    }

    override fun start() {
        stopping = false
        // A daemon thread, so a missed stop never keeps the JVM alive.
        val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "chat-turn-beat").apply { isDaemon = true }
        }
        // The task is wrapped in runCatching because a scheduled task that throws is never run
        // again.
        scheduler.scheduleWithFixedDelay({ runCatching { beat() } }, BEAT_SECONDS, BEAT_SECONDS, TimeUnit.SECONDS)
        clock = scheduler
        running = true
    }

    override fun stop() {
        // This is set before anything else so that whenIdle stops deleting rows, which leaves them
        // in place to be marked as handed over.
        stopping = true
        running = false
        // shutdownNow stops further beats, but a beat already running may still write now over the
        // handed-over mark.
        clock?.shutdownNow()
        clock = null
        val turns = generations.answeringChats()
        if (turns.isEmpty()) return
        runCatching {
            writing.executeWithoutResult {
                // Setting the beat to the fixed past instant makes these rows look long dead, so
                // anything that takes turns by their beat age finds them at once.
                this.turns.beat(turns, HANDED_OVER)
            }
        }.onSuccess {
            log.info("Handing over {} chat answer(s) still being written, to be answered again", turns.size)
        }.onFailure {
            log.warn("Could not hand over the chat answers still being written", it)
        }
    }

    override fun isRunning(): Boolean = running

    /** A late phase: started after and stopped before most other lifecycle beans. */
    override fun getPhase(): Int = Int.MAX_VALUE - 10

    companion object {
        const val BEAT_SECONDS = 5L

        /** The beat written onto the turns still being answered when the process stops. */
        val HANDED_OVER: OffsetDateTime = OffsetDateTime.parse("2000-01-01T00:00:00Z")
    }
}
