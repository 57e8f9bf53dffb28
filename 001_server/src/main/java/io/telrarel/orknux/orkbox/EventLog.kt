package io.telrarel.orknux.orkbox

import kotlinx.serialization.json.JsonObject
import java.time.OffsetDateTime

/**
 * What happened in a session, in order, each event numbered from 1. The last [most] events are
 * kept.
 */
class EventLog(private val most: Int = 10_000) {

    class Event(val seq: Long, val at: String, val type: String, val data: JsonObject)

    private val events = ArrayDeque<Event>()
    /**
     * Keeps counting when old events are dropped, so a reader's [since] stays valid after
     * trimming.
     */
    private var seq = 0L

    @Synchronized
    fun add(type: String, data: JsonObject) {
        events.addLast(Event(++seq, OffsetDateTime.now().toString(), type, data))
        // Each add puts in one event, so at most one has to go.
        if (events.size > most) events.removeFirst()
    }

    /** At most [limit] events after [since] whose type [wanted] takes. */
    @Synchronized
    fun after(since: Long, limit: Int, wanted: (String) -> Boolean): List<Event> =
        events.asSequence().filter { it.seq > since && wanted(it.type) }.take(limit).toList()
}
