package io.telrarel.orknux.server.security

import org.springframework.security.core.context.SecurityContextHolder

/**
 * Decides what a caller may do based on how they are signed in.
 *
 * A caller holding the read-only token authority can read, and can change nothing.
 */
object TokenAccess {

    /** Authority granted to requests made with a read-only token. */
    const val READ_ONLY = "orknux:token-read-only"

    /** Set on a request's attributes when it was made with a read-only token. */
    const val READ_ONLY_ATTRIBUTE = "orknux.token.readOnly"

    /** What to tell someone who tries to change something. */
    const val REFUSAL = "This access token may only read. Make a read and write token to change anything."

    /**
     * Answers for the current thread's security context only. A request with no authentication
     * counts as not read-only, so callers must still check sign-in separately.
     */
    fun readOnly(): Boolean {
        val authentication = SecurityContextHolder.getContext().authentication ?: return false
        // A null authority collection is treated as empty, so the check returns false rather than
        // failing.
        return authentication.authorities.orEmpty().any { it.authority == READ_ONLY }
    }
}
