package io.telrarel.orknux.server.security

import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.filter.OncePerRequestFilter

/**
 * Under NONE, signs in the person at the keyboard as this installation's administrator, but only
 * while [DesktopMode.localOnly] holds: the desktop app, reached from its own computer alone.
 * Anywhere else nobody is signed in.
 */
class DesktopSignIn(
    private val desktop: DesktopMode,
    private val properties: SecurityProperties,
) : OncePerRequestFilter() {

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        // Only an empty context is filled, so a sign-in made by an earlier filter stands.
        if (desktop.localOnly && SecurityContextHolder.getContext().authentication == null) {
            // No credentials are kept; the only authority is the administrators' role.
            SecurityContextHolder.getContext().authentication = UsernamePasswordAuthenticationToken.authenticated(
                desktop.person, null, listOf(SimpleGrantedAuthority(properties.adminRole)),
            )
        }
        // The chain always runs. Outside localOnly the request simply goes on unauthenticated.
        chain.doFilter(request, response)
    }
}
