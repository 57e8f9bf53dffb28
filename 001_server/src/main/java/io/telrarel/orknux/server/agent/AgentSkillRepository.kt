package io.telrarel.orknux.server.agent

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

/**
 * Names are matched exactly, but keys ignore case. Two keys that differ only in case therefore
 * count as one when looked up.
 */
interface AgentSkillRepository : JpaRepository<AgentSkill, Long> {
    /** A page of a workspace's skills. */
    fun findByWorkspaceId(workspaceId: Long, pageable: Pageable): Page<AgentSkill>

    /** A page of one catalog's skills. */
    fun findByWorkspaceIdAndCatalogId(workspaceId: Long, catalogId: Long, pageable: Pageable): Page<AgentSkill>

    /**
     * Only the catalog id is matched, so the count does not depend on a workspace.
     */
    fun countByCatalogId(catalogId: Long): Long

    /** Null when the workspace has no skill of exactly this name. */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): AgentSkill?

    /** Null when the workspace has no skill under this key, in any case. */
    fun findByWorkspaceIdAndKeyIgnoreCase(workspaceId: Long, key: String): AgentSkill?
}
