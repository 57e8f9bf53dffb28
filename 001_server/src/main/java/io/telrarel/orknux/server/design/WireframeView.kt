package io.telrarel.orknux.server.design

/** A wireframe as the API shows it. */
data class WireframeView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val document: String,
    /** How many elements the wireframe holds. */
    val elementCount: Int,
    val revision: Int,
    val createdBy: String,
    val createdAt: String,
    val updatedBy: String,
    val updatedAt: String,
    /** Blank when not given. */
    val catalogId: String = "",
    val catalogName: String = "",
    val hostedAs: String? = null,
)
