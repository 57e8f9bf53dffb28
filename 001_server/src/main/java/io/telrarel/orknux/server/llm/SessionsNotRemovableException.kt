package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Thrown when someone asks for a session to be removed but the installation
 * refuses.
 */
class SessionsNotRemovableException : RuntimeException(
    "This installation does not allow conversations to be removed. " +
        "An administrator can change that under Admin, Settings.",
), Refusal {
    /**
     * No placeholders appear in the message, so no arguments are supplied to fill them.
     */
    override val arguments: Map<String, Any?>
        get() = emptyMap()
}
