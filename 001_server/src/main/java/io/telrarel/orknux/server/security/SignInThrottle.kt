package io.telrarel.orknux.server.security

import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Slows down guessing: past [SignInThrottleProperties.perUsername] failures for one name, or
 * [SignInThrottleProperties.perAddress] from one address, each further try waits, twice as long
 * each time up to the longest wait. Failures are forgotten after a quiet while, and a success
 * clears the name's and the address's.
 */
class SignInThrottle(private val properties: SignInThrottleProperties) {

    /**
     * One key's run of failures: how many there have been and when the latest came.
     */
    private class Failures(val count: Int, val last: Instant)

    private val byName = ConcurrentHashMap<String, Failures>()
    private val byAddress = ConcurrentHashMap<String, Failures>()

    /** Throws [TooManySignInAttempts] while [name] or [source] has to wait. */
    fun check(name: String, source: String) {
        val now = Instant.now()
        /**
         * The longer of the two waits wins. When neither the name nor the address has to wait, the
         * try goes ahead.
         */
        val wait = listOfNotNull(
            waitFor(byName[key(name)], properties.perUsername, now),
            waitFor(byAddress[source], properties.perAddress, now),
        ).maxOrNull() ?: return
        throw TooManySignInAttempts(wait)
    }

    fun failed(name: String, source: String) {
        val now = Instant.now()
        // compute is atomic per key, so failures arriving together are each counted.
        byName.compute(key(name)) { _, held -> counted(held, now) }
        byAddress.compute(source) { _, held -> counted(held, now) }
    }

    fun succeeded(name: String, source: String) {
        byName.remove(key(name))
        byAddress.remove(source)
    }

    /**
     * A run quiet for longer than forgetAfter starts again at 1 instead of carrying on.
     */
    private fun counted(held: Failures?, now: Instant): Failures =
        if (held == null || forgotten(held, now)) Failures(1, now) else Failures(held.count + 1, now)

    private fun forgotten(held: Failures, now: Instant) = held.last.plus(properties.forgetAfter).isBefore(now)

    /** How much longer to wait, or null when a try may go ahead. */
    private fun waitFor(held: Failures?, allowed: Int, now: Instant): Duration? {
        if (held == null || forgotten(held, now) || held.count < allowed) return null
        // Capped at 30 so the shift cannot overflow a Long. With allowed 5, count 5 waits
        // firstWait and count 7 waits 4 × firstWait, both no longer than longestWait.
        val doublings = (held.count - allowed).coerceAtMost(30)
        val wait = properties.firstWait.multipliedBy(1L shl doublings).coerceAtMost(properties.longestWait)
        // Measured from the last failure, so the time already passed counts towards the wait.
        val left = Duration.between(now, held.last.plus(wait))
        return left.takeIf { !it.isNegative && !it.isZero }
    }

    /**
     * " Admin" and "admin" share one count.
     */
    private fun key(name: String) = name.trim().lowercase()
}
