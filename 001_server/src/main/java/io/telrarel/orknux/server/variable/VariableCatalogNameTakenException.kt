package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

/** A workspace already holds a variable catalog of this name. */
class VariableCatalogNameTakenException(val name: String) :
    RuntimeException("This workspace already has a variable catalog called $name"), Refusal {
    /**
     * Only the clashing name goes with the refusal; the workspace is the caller's.
     */
    override val arguments = mapOf("name" to name)
}
