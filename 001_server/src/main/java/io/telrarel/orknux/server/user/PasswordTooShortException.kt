package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.graphql.Refusal

/** Carries the minimum length so the refusal can state it. */
class PasswordTooShortException(val shortest: Int) :
    RuntimeException("A password needs at least $shortest characters"), Refusal {
    /**
     * The key "shortest" must match the placeholder the refusal message expects.
     */
    override val arguments = mapOf("shortest" to shortest)
}
