package io.telrarel.orknux.server.security

import java.time.Duration

import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.web.server.ResponseStatusException

/**
 * Someone has tried to sign in too many times too quickly.
 *
 * Carries the wait back as a Retry-After header, in whole seconds and at least one.
 */
class TooManySignInAttempts(private val wait: Duration) : ResponseStatusException(
    HttpStatus.TOO_MANY_REQUESTS,
    "Too many sign-in attempts. Try again in ${wait.toSeconds().coerceAtLeast(1)} seconds.",
) {
    /**
     * Sub-second waits round down to zero, so both header and message are raised to one second;
     * 1.9 seconds is sent as 1.
     */
    override fun getHeaders(): HttpHeaders = HttpHeaders().apply {
        set("Retry-After", wait.toSeconds().coerceAtLeast(1).toString())
    }
}
