/*
 * Spring Data JPA repository for DocumentCatalog rows by Long id, with two workspace-scoped
 * queries derived from method names.
 */
package io.telrarel.orknux.server.design

import org.springframework.data.jpa.repository.JpaRepository

interface DocumentCatalogRepository : JpaRepository<DocumentCatalog, Long> {
    fun findByWorkspaceIdOrderByNameAsc(workspaceId: Long): List<DocumentCatalog>
    /**
     * Returns null when the workspace has no catalog with exactly this name.
     */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): DocumentCatalog?
}
