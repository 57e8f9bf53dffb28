package io.telrarel.orknux.server.workflow

import org.springframework.data.jpa.repository.JpaRepository

interface SavedArtifactRepository : JpaRepository<SavedArtifact, Long> {
    fun countByWorkspaceId(workspaceId: Long): Long

    fun findByHostedWireframeId(wireframeId: Long): SavedArtifact?

    fun findByWorkspaceIdAndHostedWireframeIdIsNotNull(workspaceId: Long): List<SavedArtifact>

    /**
     * At most one saved artifact hosts a given Design picture; host returns that one instead of
     * making another.
     */
    fun findByHostedImageId(imageId: Long): SavedArtifact?

    fun findByWorkspaceId(workspaceId: Long): List<SavedArtifact>
}
