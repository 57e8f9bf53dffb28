package io.telrarel.orknux.server.security

import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletRequestWrapper
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.LoggerFactory
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.web.cors.CorsUtils
import org.springframework.web.filter.OncePerRequestFilter
import java.net.URI

/**
 * Refuses a state-changing request that was *made by another site's page*.
 *
 * A page open in the user's browser can fire a `POST` at this server, and the
 * cookie the user is signed in with rides along on its own, so the request
 * looks like the user's own.
 *
 * A request is refused when its `Origin`, `Sec-Fetch-Site` or `Referer` says
 * it came from another site. A request with none of them is let through:
 * native clients do not send them.
 */
class CrossSiteRequestGuard(
    private val web: WebProperties,
) : OncePerRequestFilter() {

    override fun doFilterInternal(
        request: HttpServletRequest,
        response: HttpServletResponse,
        chain: FilterChain,
    ) {
        val refusal = refusal(request)
        if (refusal == null) {
            chain.doFilter(request, response)
            return
        }

        // The body is written directly and the chain is not called, so no later filter or
        // controller sees the request.
        log.warn("Refused a cross-site {} to {}: {}", request.method, request.requestURI, refusal)
        response.status = HttpStatus.FORBIDDEN.value()
        response.contentType = MediaType.APPLICATION_JSON_VALUE
        response.writer.write(
            """{"error":"Refused: this request came from another site.",""" +
                """"code":"CrossSiteRequest"}""",
        )
    }

    /** Why the request is refused, or `null` if it is not. */
    internal fun refusal(request: HttpServletRequest): String? {
        // Method names are upper-cased first, so "post" is checked the same as "POST".
        if (request.method.uppercase() in SAFE) return null

        // A request carrying an Authorization header cannot be forged by a page:
        // the browser does not add one on its own.
        val authorization = request.getHeader(HttpHeaders.AUTHORIZATION)
        // Any non-blank value skips every check below, whatever its scheme.
        if (!authorization.isNullOrBlank()) return null

        // Webhooks and client pairing are exempt.
        val path = request.requestURI.removePrefix(request.contextPath)
        // Compared after the context path is removed, so the exemptions hold whatever path the app
        // is mounted under.
        if (path.startsWith("/api/webhooks/")) return null
        if (path == "/api/clients/pair") return null

        val origin = request.getHeader(HttpHeaders.ORIGIN)?.trim()?.takeIf { it.isNotEmpty() }
        if (origin != null) {
            // A sandboxed frame or opaque redirect sends the literal string "null", which matches
            // no configured origin and is refused outright.
            if (origin == "null") return "the page that sent it has no origin"
            return if (trusted(origin, request)) null else "origin $origin is not this server's"
        }

        // No Origin. A modern browser still declares where its request is
        // coming from.
        when (request.getHeader(FETCH_SITE)?.trim()?.lowercase()) {
            "same-origin", "none" -> return null
            "cross-site", "same-site" -> return "a browser on another site sent it"
            else -> Unit
        }

        // Last resort. Some user-agents and proxies strip Origin and Sec-Fetch-*
        // but keep Referer. A request with none of the three is let through.
        val referer = request.getHeader(HttpHeaders.REFERER)?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        // Only scheme, host and port of the referrer are compared; its path and query are ignored.
        val refererOrigin = originOf(referer) ?: return "its referrer cannot be read"
        return if (trusted(refererOrigin, request)) null else "referrer $refererOrigin is not this server's"
    }

    /**
     * Whether an origin may make a state-changing request to this server.
     *
     * Trusted when it is a declared origin, or when it is the request's own
     * scheme, host and port.
     */
    private fun trusted(origin: String, request: HttpServletRequest): Boolean {
        val normalised = normalised(origin) ?: return false
        if (normalised in allowed()) return true
        // With no Origin configured in the list, fall back to Spring's check: a request is not
        // cross-origin when the given origin's scheme, host and port match the request's own, so a
        // same-host call passes even if baseUrl is unset.
        return !CorsUtils.isCorsRequest(SingleOrigin(request, origin))
    }

    /**
     * Rebuilt on every call; entries that do not parse as a URL are dropped rather than failing
     * the whole set.
     */
    private fun allowed(): Set<String> =
        (web.allowedOrigins + listOf(web.baseUrl)).mapNotNull { normalised(it) }.toSet()

    /** The request, with its `Origin` header replaced by the given one. */
    private class SingleOrigin(
        request: HttpServletRequest,
        private val origin: String,
    ) : HttpServletRequestWrapper(request) {
        // Header names are case-insensitive in HTTP, so "origin" is replaced too.
        override fun getHeader(name: String): String? =
            if (name.equals(HttpHeaders.ORIGIN, ignoreCase = true)) origin
            else super.getHeader(name)
    }

    companion object {
        private val log = LoggerFactory.getLogger(CrossSiteRequestGuard::class.java)

        /** Methods that are let through without any check. */
        private val SAFE = setOf("GET", "HEAD", "OPTIONS", "TRACE")

        /** Sent by browsers, unforgeable by a page. */
        const val FETCH_SITE = "Sec-Fetch-Site"

        /** Scheme, host and port, lower-cased and port-defaulted — the part of a URL that names where it lives. */
        fun normalised(value: String): String? {
            // A value URI cannot parse, or one without a scheme or host such as "example.com",
            // yields null, which trusted() treats as refused.
            val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            val host = uri.host?.lowercase() ?: return null
            val port = when {
                uri.port == -1 -> ""
                scheme == "http" && uri.port == 80 -> ""
                scheme == "https" && uri.port == 443 -> ""
                else -> ":${uri.port}"
            }
            return "$scheme://$host$port"
        }

        /** The origin a URL (as in a `Referer` header) was sent from. */
        fun originOf(url: String): String? = normalised(url)
    }
}
