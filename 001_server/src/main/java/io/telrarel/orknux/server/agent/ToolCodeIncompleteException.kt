package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** Refused when the TypeScript or the JavaScript compiled from it is absent; [missing] names which. */
class ToolCodeIncompleteException(val missing: String) :
    RuntimeException(
        "The $missing is missing. A tool's TypeScript and the JavaScript compiled from it are saved together, " +
            "so that what runs is always what was written.",
    ),
    Refusal {
    /**
     * This holds the same word the message names.
     */
    override val arguments = mapOf("missing" to missing)
}
