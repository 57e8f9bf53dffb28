package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.server.graphql.Refusal

/**
 * An exported workspace file cannot be imported. The whole import is refused and nothing
 * is imported.
 */
class WorkspaceFileInvalidException(val says: String) :
    RuntimeException("This workspace export cannot be imported: $says. Nothing was imported."),
    Refusal {
    /**
     * Exposes the detail under the key "says" for the Refusal; a new map is built on every read.
     */
    override val arguments: Map<String, String>
        get() = mapOf("says" to says)
}
