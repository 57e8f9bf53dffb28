/*
 * Flat read model of one catalog; its creation time is held as a String.
 */
package io.telrarel.orknux.server.variable

@Suppress("unused")
data class VariableCatalogView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val variableCount: Int,
    val createdAt: String,
    val createdBy: String,
)
