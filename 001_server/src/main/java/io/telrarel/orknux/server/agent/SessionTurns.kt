package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.llm.SessionInbox
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ConcurrentHashMap
import org.springframework.stereotype.Component

/**
 * Runs a session's turns one at a time. A turn arriving while another is running either shares
 * that turn's result, or leaves its question in the [SessionInbox] for the running turn.
 */
@Component
class SessionTurns(private val inbox: SessionInbox) {
    /** The turn each session is in, once one is running. */
    private val running = ConcurrentHashMap<Long, Turn>()

    sealed interface Outcome<out T> {
        /** The turn ran, or shared the result of the same step's running turn. */
        data class Ran<T>(val result: T) : Outcome<T>

        /** The session's running turn, [executionId], took the question over. */
        data class Joined<T>(val executionId: Long) : Outcome<T>
    }

    /**
     * Runs [turn] if the session is free. Otherwise a turn of the same execution and [step] shares
     * the running one's result; if [delivered] says the question already reached the session, this
     * waits for the running turn; else the question is posted to the inbox, and once the running turn
     * ends the post is withdrawn and the claim retried, unless the post can no longer be withdrawn.
     */
    fun <T> oneAtATime(
        session: Long?,
        executionId: Long,
        question: () -> String,
        delivered: () -> Boolean = { false },
        step: String? = null,
        turn: () -> T,
    ): Outcome<T> {
        if (session == null) {
            return Outcome.Ran(turn())
        }

        var theirs: Turn
        var asked: Long
        do {
            val mine = Turn(executionId, step)
            // putIfAbsent claims the session atomically, so only one caller runs a turn at a time;
            // the rest get the holder back.
            theirs = running.putIfAbsent(session, mine) ?: run {
                val result = try {
                    turn()
                } catch (failure: Throwable) {
                    // The claim is released before the future is failed, so a waiter that retries
                    // finds the session free.
                    running.remove(session, mine)
                    mine.ended.completeExceptionally(failure)
                    throw failure
                }
                // Removing by value as well as key leaves a later claim by another turn untouched.
                running.remove(session, mine)
                mine.ended.complete(result)
                return Outcome.Ran(result)
            }

            // The same step of the same execution is already running: its result is this one's.
            if (step != null && theirs.executionId == executionId && theirs.step == step) {
                val shared = try {
                    theirs.ended.join()
                } catch (failed: CompletionException) {
                    // join wraps the running turn's failure; rethrowing the cause gives the sharer
                    // the same exception the runner threw.
                    throw failed.cause ?: failed
                }
                @Suppress("UNCHECKED_CAST")
                return Outcome.Ran(shared as T)
            }

            if (delivered()) {
                waitOut(theirs)
                return Outcome.Joined(theirs.executionId)
            }

            // The post is made before waiting, so the running turn can pick the question up while
            // it is still working.
            asked = inbox.postArrived(session, question())
            waitOut(theirs)
        } while (inbox.withdraw(session, asked))
        return Outcome.Joined(theirs.executionId)
    }

    /** Waits for [theirs] to end, however it ends. */
    private fun waitOut(theirs: Turn) {
        // The outcome is ignored here: a failed turn still frees the session, and only the waiting
        // matters.
        runCatching { theirs.ended.join() }
    }

    private class Turn(val executionId: Long, val step: String?) {
        val ended = CompletableFuture<Any?>()
    }
}
