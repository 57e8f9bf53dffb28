package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.graphql.Refusal

/** The address given is not one mail can be sent to. */
class EmailInvalidException(val address: String) :
    RuntimeException("\"$address\" is not an e-mail address"),
    Refusal {
    /**
     * The named values this refusal carries: the address that was refused.
     */
    override val arguments = mapOf("address" to address)
}
