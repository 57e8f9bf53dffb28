package io.telrarel.orknux.server.research

/** A summary of a workspace document. */
data class ResearchDocumentView(
    val id: Long,
    val name: String,
    val description: String,
    val contentType: String,
    val sizeBytes: Long,
    val savedAt: String,
)
