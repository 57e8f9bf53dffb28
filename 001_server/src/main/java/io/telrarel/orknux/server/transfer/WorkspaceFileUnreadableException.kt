package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.server.graphql.Refusal

/** The file is not an Orknux workspace export. */
class WorkspaceFileUnreadableException(val reason: String) :
    RuntimeException("This file is not an Orknux workspace export: $reason."), Refusal {
    /**
     * Refusal arguments hold only the reason, without the surrounding message text.
     */
    override val arguments: Map<String, String> get() = mapOf("reason" to reason)
}
