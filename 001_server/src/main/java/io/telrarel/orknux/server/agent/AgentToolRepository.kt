package io.telrarel.orknux.server.agent

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

/**
 * Tool names are matched exactly, case included, unlike skill keys.
 */
interface AgentToolRepository : JpaRepository<AgentTool, Long> {
    /** A page of a workspace's tools. */
    fun findByWorkspaceId(workspaceId: Long, pageable: Pageable): Page<AgentTool>

    /** Null when the workspace has no tool of exactly this name. */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): AgentTool?
}
