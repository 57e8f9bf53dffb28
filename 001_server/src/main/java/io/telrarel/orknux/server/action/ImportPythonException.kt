package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** Only a TypeScript function can be imported; a Python one is refused. */
class ImportPythonException(val name: String) :
    RuntimeException(
        "$name is written in Python, so it cannot be imported: " +
            "only a TypeScript function can be. Point an action at it instead.",
    ),
    Refusal {
    /**
     * Only the name is carried; the message already says the function is Python and suggests
     * pointing an action at it.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}
