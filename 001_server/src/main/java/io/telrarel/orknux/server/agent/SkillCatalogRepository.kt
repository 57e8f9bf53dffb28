/*
 * Spring Data JPA access to skill catalogs, looked up by workspace.
 */
package io.telrarel.orknux.server.agent

import org.springframework.data.jpa.repository.JpaRepository

interface SkillCatalogRepository : JpaRepository<SkillCatalog, Long> {
    fun findByWorkspaceIdOrderByNameAsc(workspaceId: Long): List<SkillCatalog>
    /**
     * Null when no catalog in that workspace has that name.
     */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): SkillCatalog?
}
