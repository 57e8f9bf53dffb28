package io.telrarel.orknux.server.design

import org.springframework.data.jpa.repository.JpaRepository

/**
 * The layer rows of the workspace's pictures.
 */
interface DesignImageLayerRepository : JpaRepository<DesignImageLayer, Long> {
    /**
     * Rows come back sorted by place, so callers can take list order as layer order.
     */
    fun findByWorkspaceIdAndImageIdOrderByPlaceAsc(workspaceId: Long, imageId: String): List<DesignImageLayer>
}
