package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.client.ByClient
import io.telrarel.orknux.server.client.ClientPairings
import io.telrarel.orknux.server.security.TokenAccess
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter

/**
 * Signs the caller in when they carry a bearer token, whatever kind it is.
 *
 * A token made in the screen opens the server like the person who made it.
 * A client credential is looked up among the client pairings, and opens only
 * the paths its client may use.
 */
@Component
class TokenAuthenticationFilter(
  private val internal: InternalAuthentication,
  private val clients: ClientPairings,
) : OncePerRequestFilter() {

  override fun doFilterInternal(
    request: HttpServletRequest,
    response: HttpServletResponse,
    chain: FilterChain,
  ) {
    // A header that is not a bearer one leaves the secret null, so this filter signs nobody in and
    // only the read-only check below applies.
    val secret = request.getHeader(HttpHeaders.AUTHORIZATION)
      ?.takeIf { it.startsWith(BEARER, ignoreCase = true) }
      ?.substring(BEARER.length)
      ?.trim()

    // A client credential is told apart by its prefix alone, so it never reaches the access token
    // lookup below.
    if (secret != null && secret.startsWith("orkxc_")) {
      // What a client credential opens is decided here, before the request
      // goes on; anywhere else it is refused.
      val path = request.requestURI.removePrefix(request.contextPath)
      val started = clients.authenticate(secret)
      // An unknown credential gives no client, and opens leaves the path shut then, so a bad
      // secret is refused too.
      if (!ClientPairings.opens((started?.details as? ByClient)?.client, path)) {
        response.status = HttpServletResponse.SC_FORBIDDEN
        response.contentType = MediaType.APPLICATION_JSON_VALUE
        response.writer.write(
          """{"error":"This is a client credential: it opens the doors of the Orknux clients and nothing else. Use an access token or sign in.","code":"ClientCredentialElsewhere"}"""
        )
        return
      }
      // A fresh context replaces whatever was signed in before, so the client is the only caller
      // for this request.
      val context = SecurityContextHolder.createEmptyContext()
      context.authentication = started
      SecurityContextHolder.setContext(context)
      chain.doFilter(request, response)
      return
    }

    // An authentication already in place is kept; the token is only tried when nobody is signed in
    // yet.
    if (secret != null && SecurityContextHolder.getContext().authentication == null) {
      internal.authenticateToken(secret)?.let { SecurityContextHolder.getContext().authentication = it }
    }

    // A credential that may only read is refused any request that is not a
    // safe method; GraphQL and the paths under /mcp/ are let through here.
    if (TokenAccess.readOnly()) {
      // Later handlers can read this attribute to learn that the token may only read.
      request.setAttribute("orknux.token.readOnly", true)
      val path = request.requestURI.removePrefix(request.contextPath)
      val reads = SAFE_METHODS.contains(request.method.uppercase())
      // GraphQL and /mcp/ are passed on here, so those paths must refuse writes for read-only
      // tokens themselves.
      if (!reads && path != "/graphql" && !path.startsWith("/mcp/")) {
        response.status = HttpServletResponse.SC_FORBIDDEN
        response.contentType = MediaType.APPLICATION_JSON_VALUE
        response.writer.write(
          """{"error":"This access token may only read. Make a read and write token to change anything."}""")
        return
      }
    }
    chain.doFilter(request, response)
  }

  private companion object {
    /**
     * The trailing space is part of the prefix, so "Bearerabc" is not taken as a token.
     */
    const val BEARER = "Bearer "
    val SAFE_METHODS = setOf("GET", "HEAD", "OPTIONS")
  }
}
