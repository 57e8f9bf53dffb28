package io.telrarel.orknux.server.design

/** Read view of a document catalog. */
data class DocumentCatalogView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val documentCount: Int,
    val createdBy: String,
    val createdAt: String,
)
