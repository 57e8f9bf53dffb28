package io.telrarel.orknux.server.revision

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Thrown when a revision is to be put back for a component that is not editable here.
 */
class RevisionNotRestorableException(val name: String) :
    RuntimeException("\"$name\" is not editable here, so a revision of it cannot be put back"), Refusal {
    /**
     * Supplies the name as a message argument, so the refusal can name the component being put
     * back.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)

}
