package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A command marker that is not one to three characters, or that contains a letter,
 * a digit or a space.
 */
class CommandMarkerInvalidException(
    val marker: String,
) : RuntimeException(
        "\"$marker\" cannot mark a command: one to three characters, none of them a letter, a " +
            "digit or a space",
    ),
    Refusal {
    /**
     * The marker is passed exactly as given, so whitespace that made it invalid stays visible.
     */
    override val arguments: Map<String, String>
        get() = mapOf("marker" to marker)
}
