package io.telrarel.orknux.server.interaction

import io.telrarel.orknux.server.graphql.Refusal

/** An answer or dismissal the request cannot take, with the reason why. */
class InteractionAnswerInvalidException(val why: String) : RuntimeException(why), Refusal {
    /**
     * The reason goes out with the error so a client can show why it was refused.
     */
    override val arguments = mapOf("why" to why)
}
