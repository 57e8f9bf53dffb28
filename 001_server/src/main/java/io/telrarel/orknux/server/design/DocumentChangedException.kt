package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** The document was changed since the caller opened it, so the save is refused. */
class DocumentChangedException(
    val name: String,
) : RuntimeException("Document $name was changed since it was opened; open it again before saving"), Refusal {
    /**
     * Carries the document name, so the caller knows which document to reopen before saving.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}
