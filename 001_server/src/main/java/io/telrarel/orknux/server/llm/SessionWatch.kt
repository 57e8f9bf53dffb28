/*
 * Buffers session events for one watcher in a bounded queue that next() drains with a timeout.
 * offer records the highest queued id in cursor, and it sets overrun instead of blocking when the
 * queue is full. outstanding keeps the last revision of up to 64 unfinished events, so moved can
 * tell whether a re-delivered event has changed.
 */
package io.telrarel.orknux.server.llm

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class SessionWatch(val session: Long, from: Long) {

    private val waiting = ArrayBlockingQueue<LlmSessionEvent>(DEPTH)

    /** Bounded by OUTSTANDING; blank means reserved before its first revision. */
    val outstanding: MutableMap<Long, String> = ConcurrentHashMap()

    @Volatile
    var cursor: Long = from
        private set

    @Volatile
    var overrun = false
        private set

    fun offer(event: LlmSessionEvent): Boolean {
        val id = event.id ?: return true
        if (!waiting.offer(event)) {
            overrun = true
            return false
        }
        if (id > cursor) cursor = id

        if (event.unfinished) {
            // When the map is full, ids already tracked still update, but new ones are ignored, so
            // moved returns false for them.
            if (outstanding.size < OUTSTANDING || outstanding.containsKey(id)) {
                outstanding[id] = event.revision
            }
        } else {
            outstanding.remove(id)
        }
        return true
    }

    fun moved(event: LlmSessionEvent): Boolean {
        val id = event.id ?: return false
        val had = outstanding[id] ?: return false
        return had != event.revision
    }

    /** Reserve the id so that its next revision counts as moved. */
    fun expect(id: Long) {
        if (outstanding.size < OUTSTANDING) outstanding[id] = UNSEEN
    }

    fun next(millis: Long): LlmSessionEvent? = waiting.poll(millis, TimeUnit.MILLISECONDS)

    companion object {
        const val DEPTH = 512

        const val OUTSTANDING = 64

        const val UNSEEN = ""
    }
}
