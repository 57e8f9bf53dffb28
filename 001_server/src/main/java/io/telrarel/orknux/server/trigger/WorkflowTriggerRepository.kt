package io.telrarel.orknux.server.trigger

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

interface WorkflowTriggerRepository : JpaRepository<WorkflowTrigger, Long> {
    fun findByWorkspaceId(workspaceId: Long): List<WorkflowTrigger>

    fun findByWorkspaceId(workspaceId: Long, page: Pageable): Page<WorkflowTrigger>

    /**
     * Null when the workspace has no trigger of that name.
     */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): WorkflowTrigger?

    fun findByTypeAndEnabledTrue(type: TriggerType): List<WorkflowTrigger>

    /**
     * Null when no trigger has that path; several matches make Spring Data throw.
     */
    fun findByWebhookPath(webhookPath: String): WorkflowTrigger?
}
