package io.telrarel.orknux.server.stream

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.springframework.stereotype.Component

/**
 * Notices a stream's reader going away while the stream waits for something to send: a stream
 * that only writes when there is news would otherwise learn of it at its next write, maybe never.
 */
@Component
class ReaderWatch {

    /**
     * One daemon thread pings for every stream and does not keep the JVM alive.
     */
    private val pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "reader-watch").apply { isDaemon = true } }

    /**
     * Runs [block] while [sse] is pinged every few seconds; when a ping fails, [onGone] is called
     * once, which should make [block] return.
     */
    fun whileReading(sse: ServerSentEvents, onGone: () -> Unit, block: () -> Unit) {
        // Written only on the pinger thread, so [onGone] runs at most once per call.
        var gone = false
        val watch = pinger.scheduleWithFixedDelay({
            if (!gone && runCatching { sse.ping() }.isFailure) {
                gone = true
                onGone()
            }
        }, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS)
        try {
            block()
        } finally {
            // A ping already under way may finish. No further ping is made after [block] returns.
            watch.cancel(false)
        }
    }

    private companion object {
        /**
         * The first ping also comes after this delay.
         */
        const val PING_SECONDS = 15L
    }
}
