package io.telrarel.orknux.server.action

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

/**
 * Queries are derived from method names. A name lookup returns null on no match and throws if
 * several actions match.
 */
interface WorkflowActionRepository : JpaRepository<WorkflowAction, Long> {
    fun findByWorkspaceId(workspaceId: Long): List<WorkflowAction>

    fun findByWorkspaceId(workspaceId: Long, pageable: Pageable): Page<WorkflowAction>

    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): WorkflowAction?

    fun findByFunctionId(functionId: Long): List<WorkflowAction>
}
