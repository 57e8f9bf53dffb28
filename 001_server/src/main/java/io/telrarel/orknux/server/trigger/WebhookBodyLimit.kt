package io.telrarel.orknux.server.trigger

import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpStatus
import org.springframework.web.filter.OncePerRequestFilter

/** Refuses a webhook request whose body says it is longer than [bytes], before anything reads it. */
class WebhookBodyLimit(private val bytes: Long) : OncePerRequestFilter() {
    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        // A body of unknown length reports -1 and so passes; only a declared length above the
        // limit is refused here.
        if (request.contentLengthLong > bytes) {
            response.sendError(HttpStatus.CONTENT_TOO_LARGE.value(), "A webhook's body may be at most $bytes bytes")
            // Returns without calling the chain, so nothing further on reads the body.
            return
        }
        chain.doFilter(request, response)
    }
}
