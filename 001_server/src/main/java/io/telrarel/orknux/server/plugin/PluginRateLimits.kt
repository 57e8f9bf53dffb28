package io.telrarel.orknux.server.plugin

import java.net.http.HttpHeaders
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Tracks rate-limit answers from upstream hosts per thread, and retries a call once the limit
 * window a host named has passed.
 */
object PluginRateLimits {

    /**
     * A rate-limit answer that was observed. [until] is the instant the host said the limit
     * lasts until, and `null` when the reply did not name one.
     */
    data class Limited(val host: String, val until: Instant?)

    private val seen = ThreadLocal<Limited?>()
    private const val TOO_MANY = 429
    private const val FORBIDDEN = 403

    /**
     * Runs [call] underneath a watch for any answer that said stop. The note is cleared on the
     * way in and the previous one restored on the way out, so a watch inside a watch hears only
     * its own calls.
     */
    fun <T> watching(call: () -> T): Pair<T, Limited?> {
        val before = seen.get()
        // Cleared first so an answer noted before this watch, on the same thread, is not reported
        // as this call's.
        seen.set(null)
        try {
            return call() to seen.get()
        } finally {
            // Restored in finally so an outer watch keeps its own note even when the call throws.
            seen.set(before)
        }
    }

    /**
     * Notes an answer, if it meant stop: a 429, or a 403 that carries a retry-after or an
     * exhausted remaining count. It never throws.
     *
     * The instant comes from retry-after when that parses, otherwise from the x-ratelimit-reset
     * epoch seconds. A later instant replaces an earlier note on the same thread.
     */
    fun noticed(host: String, status: Int, headers: HttpHeaders, now: Instant = Instant.now()) {
        val retryAfter = headers.firstValue("retry-after").orElse(null)
        val remaining = headers.firstValue("x-ratelimit-remaining").orElse(null)
        // Only an exact "0" counts as exhausted; a missing or unparsable header does not.
        val exhausted = remaining?.trim() == "0"
        val limited = status == TOO_MANY || (status == FORBIDDEN && (retryAfter != null || exhausted))
        if (!limited) return
        // A retry-after that does not parse falls through to the reset header rather than leaving
        // the instant unknown.
        val until = retryAfter?.let { untilAfter(it, now) }
            ?: headers.firstValue("x-ratelimit-reset").orElse(null)?.trim()?.toLongOrNull()?.let { Instant.ofEpochSecond(it) }
        val existing = seen.get()
        // A note with no instant is replaced by any timed one, and a timed note is kept over one
        // with no instant, so the longest known wait wins.
        if (existing == null || (until != null && (existing.until == null || until.isAfter(existing.until)))) {
            seen.set(Limited(host, until))
        }
    }

    /** [waitedOutFor] for calls that answer with a string. */
    fun waitedOut(
        longest: Duration,
        attempts: Int,
        failed: (String) -> Boolean,
        said: (String, Limited, Duration?) -> String,
        waited: (Limited, Duration) -> Unit = { _, _ -> },
        sleep: (Duration) -> Unit = { Thread.sleep(it.toMillis()) },
        call: () -> String,
    ): String = waitedOutFor(longest, attempts, failed, said, waited, sleep, call)

    /**
     * Runs [call] and, when it was rate limited and [failed], sleeps until the limit has passed
     * (plus a second) and tries again. It gives up and hands the answer to [said] when no wait
     * is known, the wait is longer than [longest], [attempts] retries were used, or the sleep was
     * interrupted.
     *
     * [waited] is told about each pause taken.
     */
    fun <T> waitedOutFor(
        longest: Duration,
        attempts: Int,
        failed: (T) -> Boolean,
        said: (T, Limited, Duration?) -> T,
        waited: (Limited, Duration) -> Unit = { _, _ -> },
        sleep: (Duration) -> Unit = { Thread.sleep(it.toMillis()) },
        call: () -> T,
    ): T {
        var attempt = 0
        while (true) {
            val (answer, limited) = watching(call)
            if (limited == null || !failed(answer)) return answer
            val left = limited.left()
            // With attempts 0 the first limited answer goes straight to said, so the call runs at
            // most attempts + 1 times.
            if (left == null || left > longest || attempt >= attempts) return said(answer, limited, left)
            waited(limited, left)
            try {
                // The extra second covers the reset landing just after the reported instant; for
                // example, 30 seconds left means a 31-second sleep.
                sleep(left.plusSeconds(1))
                attempt++
            } catch (ranOut: InterruptedException) {
                // The interrupt flag is set again so callers further up still see the
                // interruption.
                Thread.currentThread().interrupt()
                return said(answer, limited, left)
            }
        }
    }

    /** The time left until the limit ends, never negative; `null` when no end is known. */
    fun Limited.left(now: Instant = Instant.now()): Duration? =
        until?.let { Duration.between(now, it).let { d -> if (d.isNegative) Duration.ZERO else d } }

    /**
     * Reads retry-after as a number of seconds from [now], or else as an RFC 1123 date; `null`
     * when it is neither.
     */
    private fun untilAfter(raw: String, now: Instant): Instant? {
        val trimmed = raw.trim()
        // Seconds are taken as given; a negative value yields a past instant, which left then
        // clamps to zero.
        trimmed.toLongOrNull()?.let { return now.plusSeconds(it) }
        return runCatching { ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }.getOrNull()
    }
}
