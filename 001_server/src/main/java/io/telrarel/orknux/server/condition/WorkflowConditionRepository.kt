package io.telrarel.orknux.server.condition

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

interface WorkflowConditionRepository : JpaRepository<WorkflowCondition, Long> {
    fun findByWorkspaceId(workspaceId: Long): List<WorkflowCondition>

    fun findByWorkspaceId(workspaceId: Long, page: Pageable): Page<WorkflowCondition>

    /**
     * Only workspace-wide conditions, those with a null workflowId, are searched.
     */
    fun findByWorkspaceIdAndWorkflowIdIsNullAndName(workspaceId: Long, name: String): WorkflowCondition?

    fun findByWorkspaceIdAndWorkflowIdAndName(workspaceId: Long, workflowId: Long, name: String): WorkflowCondition?
}
