package io.telrarel.orknux.server.design

/**
 * A sheet as it appears in a list.
 */
data class SheetView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val workbook: String,
    val tabCount: Int,
    val cellCount: Int,
    val revision: Int,
    val createdBy: String,
    val createdAt: String,
    val updatedBy: String,
    val updatedAt: String,
    val catalogId: String = "",
    val catalogName: String = ""
)
