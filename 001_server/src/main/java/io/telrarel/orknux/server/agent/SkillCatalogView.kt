/*
 * Read-only summary of one skill catalog, with its skill count and creation details.
 */
package io.telrarel.orknux.server.agent

data class SkillCatalogView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val skillCount: Int,
    val createdAt: String,
    val createdBy: String,
)
