package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.graphql.Refusal

/** The account signs in elsewhere, so it has no password here to set. */
class PasswordNotSettableException(val username: String) :
    RuntimeException("\"$username\" signs in through the identity provider, so has no password here"),
    Refusal {
    /**
     * The named values this refusal carries: the username whose password was to be set.
     */
    override val arguments = mapOf("username" to username)
}
