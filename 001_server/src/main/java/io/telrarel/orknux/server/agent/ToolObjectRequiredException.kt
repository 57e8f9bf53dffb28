package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a parameter is declared `object` but names no object. */
class ToolObjectRequiredException(val name: String) :
    RuntimeException(
        "\"$name\" is declared as an object but no object is chosen. Pick one of this workspace's objects, " +
            "or use map for a structure without a defined shape.",
    ),
    Refusal {
    /**
     * Passes the parameter's name as "name"; the message offers map as the alternative.
     */
    override val arguments = mapOf("name" to name)
}
