package io.telrarel.orknux.server.user

import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.web.server.ResponseStatusException
import java.time.Duration

/** A burst of reset requests; the client is asked to wait instead of being served. */
class TooManyResetRequests(private val wait: Duration) :
    ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS, "Too many password reset requests. Try again in ${wait.toSeconds().coerceAtLeast(1)} seconds.") {
    /**
     * Both header and message round up to at least 1 second, so a wait of 400 ms says 1, never 0.
     */
    override fun getHeaders(): HttpHeaders = HttpHeaders().apply { set(HttpHeaders.RETRY_AFTER, wait.toSeconds().coerceAtLeast(1).toString()) }
}
