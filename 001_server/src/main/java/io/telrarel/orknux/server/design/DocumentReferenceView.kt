package io.telrarel.orknux.server.design

/**
 * A workspace document used as reference material: its [id], its [name] and the
 * name of the catalog that holds it.
 */
data class DocumentReferenceView(
    val id: Long,
    val name: String,
    val catalogName: String,
)
