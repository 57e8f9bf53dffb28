package io.telrarel.orknux.server.design

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Design images of the workspace: the masters (no [DesignImage.versionOf]), the versions of one
 * image, and all versions.
 */
interface DesignImageRepository : JpaRepository<DesignImage, Long> {
    /**
     * Masters are the images whose versionOf is null.
     */
    fun findByWorkspaceIdAndVersionOfIsNull(workspaceId: Long): List<DesignImage>
    fun findByWorkspaceIdAndVersionOf(workspaceId: Long, versionOf: String): List<DesignImage>
    /**
     * Every version in the workspace, whatever image it belongs to.
     */
    fun findByWorkspaceIdAndVersionOfIsNotNull(workspaceId: Long): List<DesignImage>
}
