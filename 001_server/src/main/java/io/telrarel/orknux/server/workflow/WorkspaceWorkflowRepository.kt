package io.telrarel.orknux.server.workflow

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

/** The workflows assigned to workspaces. */
interface WorkspaceWorkflowRepository : JpaRepository<WorkspaceWorkflow, Long> {
    fun existsByWorkspaceIdAndWorkflowId(workspaceId: Long, workflowId: Long): Boolean

    /**
     * Null when that workflow is not assigned to that workspace.
     */
    fun findByWorkspaceIdAndWorkflowId(workspaceId: Long, workflowId: Long): WorkspaceWorkflow?

    fun existsByWorkspaceIdAndWorkflowName(workspaceId: Long, name: String): Boolean

    /**
     * Null when no workflow of that name is assigned to that workspace.
     */
    fun findByWorkspaceIdAndWorkflowName(workspaceId: Long, name: String): WorkspaceWorkflow?

    fun findByWorkflowId(workflowId: Long): List<WorkspaceWorkflow>

    fun findByWorkspaceId(workspaceId: Long): List<WorkspaceWorkflow>

    /**
     * The same assignments a page at a time, for listings that may be long.
     */
    fun findByWorkspaceId(workspaceId: Long, page: Pageable): Page<WorkspaceWorkflow>
}
