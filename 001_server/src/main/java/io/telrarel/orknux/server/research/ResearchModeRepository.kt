/*
 * Spring Data derives each query from its method name, and all three are scoped to one workspace.
 */
package io.telrarel.orknux.server.research

import org.springframework.data.jpa.repository.JpaRepository

interface ResearchModeRepository : JpaRepository<ResearchMode, Long> {
    /**
     * Ties on position fall back to id, so the order stays stable.
     */
    fun findByWorkspaceIdOrderByPositionAscIdAsc(workspaceId: Long): List<ResearchMode>

    fun existsByWorkspaceIdAndKindNot(
        workspaceId: Long,
        kind: ResearchModeKind,
    ): Boolean

    fun existsByWorkspaceIdAndName(
        workspaceId: Long,
        name: String,
    ): Boolean
}
