package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.Hangup
import java.util.UUID

/**
 * The answer being given in one chat. A chat may hold several at once in [ChatGenerations], which
 * asks whether any is outstanding and cancels them through [hangup].
 *
 * Everything the generation produces is posted to it as it happens and read back in order
 * ([frameAt]); readers block until the next frame arrives or the generation is [finish]ed.
 */
class ChatGeneration(
    val hangup: Hangup = Hangup(),
    /** A voice turn; interrupting it hangs up ordinarily. */
    val voice: Boolean = false,
    /** The turn follows a message that woke the chat. */
    val woken: Boolean = false,
    val durable: Boolean = true,
) {

    /**
     * Guards frames and over together, so a reader never sees a frame count and an end flag that
     * disagree.
     */
    private val lock = Object()

    private val frames = mutableListOf<ChatFrame>()

    /** Set by [finish]; every reader waiting for a frame is woken then. */
    private var over = false

    @Volatile
    var take: Int? = null

    /** Names the turn; posted as the first frame. */
    val turn: String = UUID.randomUUID().toString()

    /**
     * The turn frame sits at index 0, so a reader starting from 0 always learns the turn id first.
     */
    init { frames += ChatFrame("turn", mapOf("id" to turn)) }

    /** Appends a frame; a turn that has been [finish]ed takes it no more. */
    fun post(event: String, payload: Any) {
        synchronized(lock) {
            // Frames posted after finish are dropped, so frameAt never returns beyond the end it
            // already reported.
            if (over) return
            frames += ChatFrame(event, payload)
            lock.notifyAll()
        }
    }

    fun isOver(): Boolean = synchronized(lock) { over }

    /** Marks the generation as given and wakes every waiting reader. */
    fun finish() {
        synchronized(lock) {
            over = true
            lock.notifyAll()
        }
    }

    /**
     * The frame at [at], blocking until it exists or the generation is [finish]ed; null if there
     * is no such frame.
     */
    fun frameAt(at: Int): ChatFrame? = synchronized(lock) {
        // Looping rather than waiting once guards against spurious wakeups and notifications meant
        // for other indices.
        while (frames.size <= at && !over) lock.wait()
        // Past the end once over, this yields null, which tells a reader the stream is done.
        frames.getOrNull(at)
    }
}
