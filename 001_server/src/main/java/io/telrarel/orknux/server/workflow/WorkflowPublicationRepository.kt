package io.telrarel.orknux.server.workflow

import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

interface WorkflowPublicationRepository : JpaRepository<WorkflowPublication, Long> {
    /**
     * The highest id counts as the latest, not the latest publishedAt.
     */
    fun findFirstByWorkflowIdOrderByIdDesc(workflowId: Long): WorkflowPublication?

    fun findByWorkflowIdOrderByIdDesc(workflowId: Long, page: Pageable): List<WorkflowPublication>
}
