package io.telrarel.orknux.server.diagram

/**
 * A saved diagram with its document, its counts and the character limits that apply to it.
 */
data class DiagramView(
    val id: Long,
    val workspaceId: Long,
    val catalogId: Long,
    val catalogName: String,
    val name: String,
    val description: String?,
    val descriptionCharactersMost: Int,
    val agentAccess: DiagramAgentAccess,
    val document: String,
    val nodeCount: Int,
    val edgeCount: Int,
    val revision: Int,
    val noteCharactersMost: Int,
    val labelCharactersMost: Int,
    val createdBy: String,
    val createdAt: String,
    val updatedBy: String,
    val updatedAt: String,
)
