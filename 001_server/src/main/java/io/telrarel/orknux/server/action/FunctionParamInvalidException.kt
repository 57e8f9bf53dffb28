package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a param name is not usable. */
class FunctionParamInvalidException(
    val name: String,
) : RuntimeException("\"$name\" is not a name a parameter can have"),
    Refusal {
    /**
     * Refusal gets the rejected name back under the "name" key.
     */
    override val arguments = mapOf("name" to name)
}
