package io.telrarel.orknux.orkbox

import io.telrarel.orknux.orkbox.model.PublishedPort
import java.util.concurrent.ConcurrentHashMap

/** The ports a session has published, by the port within the session. */
class Forwards {
    private val held = ConcurrentHashMap<Int, PublishedPort>()

    fun find(port: Int): PublishedPort? = held[port]

    /**
     * Sorted by the port within the session, so a listing comes out in the same order each time.
     */
    fun all(): List<PublishedPort> = held.values.sortedBy { it.container }

    internal fun put(port: PublishedPort) { held[port.container] = port }

    internal fun remove(port: Int): PublishedPort? = held.remove(port)

    internal fun clear() = held.clear()
}
