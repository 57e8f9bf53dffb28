package io.telrarel.orknux.server.design

/** One design document with its catalog, authorship and page settings. */
data class DesignDocumentView(
    val id: Long,
    val workspaceId: Long,
    val catalogId: Long,
    val catalogName: String,
    val name: String,
    val content: String,
    val pageSize: String,
    val revision: Int,
    val words: Int,
    val excerpt: String,
    val images: List<String>,
    val createdBy: String,
    val createdAt: String,
    val updatedBy: String,
    val updatedAt: String,
    val orientation: String = "PORTRAIT",
    val margins: String = "NORMAL",
    val language: String? = null,
    val page: DocumentPage = DocumentPage(210.0, 297.0, 25.0),
    val updatedVia: String? = null,
)
