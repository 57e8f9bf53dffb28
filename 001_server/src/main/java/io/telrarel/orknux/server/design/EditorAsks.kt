package io.telrarel.orknux.server.design

import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.SmartLifecycle
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

import tools.jackson.databind.ObjectMapper

/**
 * Runs a Title Editor request on the server until it has an answer, holding the answer across
 * the request that asked. The client polls with a timeout each time.
 *
 * A request belongs to the account that asked: another account gets nothing back, and cannot
 * learn whether the id exists. A request that was in hand when the server stopped is answered
 * with a short message after [QUIET_SECONDS] of silence, so a client is never left waiting on
 * work nobody is doing.
 */
@Service
class EditorAsks(
    private val asks: EditorAskRepository,
    private val mapper: ObjectMapper,
    transactions: PlatformTransactionManager,
) : SmartLifecycle {

    private val log = LoggerFactory.getLogger(javaClass)

    // Each answer is written in its own transaction, never one that covers the work.
    private val writing = TransactionTemplate(transactions)

    // The requests answered by this process. Kept so that going quiet means "this process died",
    // never "this answer is slow".
    private val inHand: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    // At most WORKERS questions are answered at once.
    private val workers = Executors.newFixedThreadPool(WORKERS) { worker ->
        Thread(worker, "editor-ask").also { it.isDaemon = true }
    }

    private val settled = Object()
    private var clock: ScheduledExecutorService? = null
    @Volatile private var running = false

    /**
     * Starts [work] and returns the request to ask about. [work] runs with the caller's account
     * set; it answers with a map, kept exactly as the screen is given it.
     *
     * The account's earlier answers for this item are forgotten once the new one is kept.
     */
    fun ask(userId: String, kind: String, itemId: Long, work: () -> Map<String, Any?>): Long {
        // The request is saved and committed before any work starts, so the id exists and can be
        // polled as soon as it is returned.
        val saved = requireNotNull(writing.execute {
            asks.save(EditorAsk(userId = userId, kind = kind, itemId = itemId))
        })
        val id = requireNotNull(saved.id)
        // Older requests are forgotten only after the new one has an id, so a failure here never
        // leaves the item with no request at all.
        writing.executeWithoutResult { asks.forgetBefore(userId, kind, itemId, id) }
        // The account is read on the asking thread; the worker thread would otherwise run with no
        // account set.
        val asking = SecurityContextHolder.getContext()
        // Added before the work is queued, so a poll that arrives before the worker starts never
        // mistakes the request for one nobody is doing.
        inHand.add(id)
        workers.execute {
            SecurityContextHolder.setContext(asking)
            try {
                val answer = work()
                settle(id, EditorAskStatus.ANSWERED, mapper.writeValueAsString(answer), null)
            } catch (failure: Exception) {
                log.warn("An editor's question {} could not be answered", id, failure)
                settle(id, EditorAskStatus.FAILED, null, failedWith(failure))
            } finally {
                // Removed only after settling, so a poll never sees the request out of hand while
                // it is still waiting in the store.
                inHand.remove(id)
                // Pool threads are reused; clearing keeps one account from leaking into the next
                // request.
                SecurityContextHolder.clearContext()
            }
        }
        return id
    }

    /**
     * Waits up to [seconds] for [id] to settle, and says where it stands. Null is a request
     * that is not this account's: no request, and a request belonging to someone else, read the
     * same.
     */
    fun awaited(id: Long, userId: String, seconds: Long): EditorAsk? {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            // An absent id and another account's id both return null, so the two cannot be told
            // apart.
            val ask = asks.findById(id).orElse(null)?.takeIf { it.userId == userId } ?: return null
            if (ask.status != EditorAskStatus.WAITING) return ask
            // Only a request this process is not holding can be cut off; a slow answer here keeps
            // its place in the set however long it takes.
            if (id !in inHand && ask.beatAt.isBefore(OffsetDateTime.now().minusSeconds(QUIET_SECONDS))) {
                // Nothing in this process has been heard from the answer in the quiet time, so
                // nothing is doing it. Waiting on silence would wait forever.
                settle(id, EditorAskStatus.FAILED, null, CUT_OFF)
                // Loops again to read the settled row rather than returning the stale waiting one.
                continue
            }
            val left = TimeUnit.NANOSECONDS.toMillis(until - System.nanoTime())
            if (left <= 0) return ask
            // Waits at most a second at a time, so silence from another process is still noticed
            // while no settle wakes this one.
            synchronized(settled) { settled.wait(minOf(left, 1000)) }
        }
    }

    /** The latest request for this item, if it is still waiting. */
    fun pending(userId: String, kind: String, itemId: Long): EditorAsk? =
        asks.findFirstByUserIdAndKindAndItemIdOrderByIdDesc(userId, kind, itemId)
            ?.takeIf { it.status == EditorAskStatus.WAITING }

    /**
     * Shapes a request the way the screen wants it: an answered request is the object the
     * screen would have been given if the question had always been answered on the spot, so
     * the same fill serves both.
     */
    fun viewOf(ask: EditorAsk): Map<String, Any?> {
        val view = mutableMapOf<String, Any?>("id" to ask.id.toString(), "status" to ask.status.name)
        ask.result?.let { text ->
            runCatching { mapper.readValue(text, Map::class.java) }.getOrNull()
                ?.forEach { (key, value) -> view[key.toString()] = value }
        }
        ask.error?.let { view["error"] = it }
        return view
    }

    private fun settle(id: Long, status: EditorAskStatus, result: String?, error: String?) {
        writing.executeWithoutResult {
            val ask = asks.findById(id).orElse(null) ?: return@executeWithoutResult
            // Only a waiting request is settled; the first answer wins, so a late worker cannot
            // overwrite a cut-off, nor a cut-off an answer.
            if (ask.status != EditorAskStatus.WAITING) return@executeWithoutResult
            ask.status = status
            ask.result = result
            ask.error = error
            ask.finishedAt = OffsetDateTime.now()
            asks.save(ask)
        }
        // Wakes every poll in this process, whichever request it waits on; each rereads its own.
        synchronized(settled) { settled.notifyAll() }
    }

    /**
     * Reports what our own code and what the machine stopped on differently: our own exceptions
     * carry messages worth showing, anything else is named only by its class.
     */
    private fun failedWith(failure: Exception): String {
        // Only exceptions from this codebase's own packages, and only with a message, show their
        // text.
        val ours = failure.javaClass.name.startsWith("io.telrarel.orknux.") &&
                !failure.message.isNullOrBlank()
        return if (ours) failure.message!! else "The answer stopped on an error in the server: ${failure.javaClass.simpleName}"
    }

    override fun start() {
        clock = Executors.newSingleThreadScheduledExecutor { worker ->
            Thread(worker, "editor-ask-beat").also { it.isDaemon = true }
        }.also {
            it.scheduleWithFixedDelay({
                // Copied so the write works on a fixed set while workers add and remove ids.
                val held = inHand.toSet()
                if (held.isNotEmpty()) {
                    // A failed beat is swallowed so one bad write does not end the schedule; the
                    // request only goes quiet after QUIET_SECONDS of missed beats.
                    runCatching { writing.executeWithoutResult { asks.beat(held, OffsetDateTime.now()) } }
                }
            }, BEAT_SECONDS, BEAT_SECONDS, TimeUnit.SECONDS)
        }
        running = true
    }

    override fun stop() {
        running = false
        clock?.shutdownNow()
        clock = null
    }

    override fun isRunning(): Boolean = running

    companion object {
        const val BEAT_SECONDS = 5L
        /**
         * Nine times BEAT_SECONDS, so several missed beats pass before a request is cut off.
         */
        const val QUIET_SECONDS = 45L
        const val WORKERS = 8
        const val CUT_OFF = "The server stopped while this was being answered, so the answer was lost. Ask again."
    }
}
