package io.telrarel.orknux.server.box

import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.springframework.stereotype.Component

/**
 * The edits made through a session, held in memory so they can be undone and redone.
 */
@Component
class BoxEditHistory {

    /** One edit, before and after, so it can be written either way. */
    class Change(
        val path: String,
        val before: ByteArray?,
        val beforeMode: String?,
        val after: ByteArray,
        val afterMode: String?,
    )

    /** The edits of one session, kept so each can be walked back. */
    class Stacks {
        val undo = ArrayDeque<Change>()
        val redo = ArrayDeque<Change>()

        /** When anyone last touched these stacks, so stale ones can be pruned. */
        @Volatile
        var usedAt: Instant = Instant.now()
    }

    /**
     * Keyed by both the local session id and the remote one, so a session that reconnects to a new
     * remote session starts with empty stacks.
     */
    private val held = ConcurrentHashMap<String, Stacks>()

    /**
     * Pushes a change onto the undo stack, keeping at most [keep] of them, and clears the redo stack.
     * A [keep] of zero or less forgets the session's history instead.
     */
    fun record(session: BoxSession, change: Change, keep: Int, staleAfter: Duration) {
        // Pruning runs before anything else so that even a call which then forgets the history
        // still drops other sessions' stale stacks.
        prune(staleAfter)
        if (keep <= 0) {
            held.remove(keyOf(session))
            return
        }
        // Taking the same Stacks object that using locks means a record cannot interleave with an
        // undo or redo in progress.
        val stacks = held.computeIfAbsent(keyOf(session)) { Stacks() }
        synchronized(stacks) {
            stacks.undo.addLast(change)
            // Oldest edits fall off the front: with keep 3 and four pushes, only the last three
            // remain.
            while (stacks.undo.size > keep) stacks.undo.removeFirst()
            // A new edit makes anything taken back unreachable, so redo is emptied.
            stacks.redo.clear()
            stacks.usedAt = Instant.now()
        }
    }

    /**
     * A file changed outside the recorded edits, so nothing that was taken back can be redone.
     */
    fun changedUnrecorded(session: BoxSession) {
        held[keyOf(session)]?.let { stacks -> synchronized(stacks) { stacks.redo.clear() } }
    }

    /** Lends the stacks, making one to start with, while the call holds the same lock [record] waits for. */
    fun <T> using(session: BoxSession, work: (Stacks) -> T): T {
        // Calling this makes stacks for a session that had none, so even a read-only call leaves
        // an entry until it is pruned or forgotten.
        val stacks = held.computeIfAbsent(keyOf(session)) { Stacks() }
        return synchronized(stacks) {
            stacks.usedAt = Instant.now()
            work(stacks)
        }
    }

    fun forget(session: BoxSession) {
        held.remove(keyOf(session))
    }

    /** How many edits can be undone and how many redone. */
    fun depth(session: BoxSession): Pair<Int, Int> = held[keyOf(session)]
        ?.let { stacks -> synchronized(stacks) { stacks.undo.size to stacks.redo.size } }
        ?: (0 to 0)

    /**
     * A remote session id that is null renders as the text null here, so such sessions share the
     * key of that local id alone.
     */
    private fun keyOf(session: BoxSession): String = "${session.id}/${session.remoteSessionId}"

    /** Drops the stacks of sessions nobody has used for longer than [staleAfter]. */
    private fun prune(staleAfter: Duration) {
        val cutoff = Instant.now().minus(staleAfter)
        // Entries are removed without taking their lock, so a session in use right at the cutoff
        // can lose its history.
        held.entries.removeIf { (_, stacks) -> stacks.usedAt.isBefore(cutoff) }
    }
}
