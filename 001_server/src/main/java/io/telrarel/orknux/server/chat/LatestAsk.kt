package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.Hangup
import org.springframework.stereotype.Service
import java.util.concurrent.ConcurrentHashMap

/**
 * Which ask is still speaking for a key: only the newest one. Beginning a new ask
 * hangs up the one before it.
 */
@Service
class LatestAsk {
    /**
     * Holds at most one hangup per key, the newest ask's.
     */
    private val inFlight = ConcurrentHashMap<String, Hangup>()

    /**
     * Putting and hanging up the displaced one in a single step means two racing begins leave
     * exactly one live ask.
     */
    fun begin(key: String): Hangup =
        Hangup().also { fresh -> inFlight.put(key, fresh)?.hangUp() }

    /** Forgets the ask, unless a newer one has taken its place. */
    fun end(key: String, hangup: Hangup) {
        // Removes only if the stored hangup is this one, so a finished older ask cannot drop a
        // newer one's entry.
        inFlight.remove(key, hangup)
    }
}
