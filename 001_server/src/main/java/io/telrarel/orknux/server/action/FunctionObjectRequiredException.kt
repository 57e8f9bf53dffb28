package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a param is declared `object` but names no object. */
class FunctionObjectRequiredException(
    val name: String,
) : RuntimeException(
        "\"$name\" is declared as an object but no object is chosen. Pick one of this workspace's objects, or use map for a structure without a defined shape.",
    ),
    Refusal {
    /**
     * The name is handed to Refusal as an argument, so it can be put in the message wherever it is
     * shown.
     */
    override val arguments = mapOf("name" to name)
}
