package io.telrarel.orknux.server.design

/** Read view of a catalog of pictures, wireframes, videos or sheets, with how many it holds. */
data class DesignCatalogView(
    val id: Long,
    val workspaceId: Long,
    val kind: DesignCatalogKind,
    val name: String,
    val isDefault: Boolean,
    val count: Int,
    val createdBy: String,
    val createdAt: String,
)
