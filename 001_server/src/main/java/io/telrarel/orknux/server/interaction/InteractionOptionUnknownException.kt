/*
 * Refusal thrown when an answer names an option outside the request's list; it exposes the
 * offending id.
 */
package io.telrarel.orknux.server.interaction

import io.telrarel.orknux.server.graphql.Refusal

class InteractionOptionUnknownException(
    val option: String
) : RuntimeException("$option is not one of this request's options"),
    Refusal {
    override val arguments: Map<String, String>
        get() = mapOf("option" to option)
}
