package io.telrarel.orknux.server.workflow

import org.springframework.data.jpa.repository.JpaRepository

interface SavedArtifactRepository : JpaRepository<SavedArtifact, Long> {
    fun countByWorkspaceId(workspaceId: Long): Long

    fun findByWorkspaceId(workspaceId: Long): List<SavedArtifact>
}
