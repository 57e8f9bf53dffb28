/*
 * Spring Data repository for stored workflow edges, looked up and deleted by the owning workflow's
 * id.
 */
package io.telrarel.orknux.server.workflow

import org.springframework.data.jpa.repository.JpaRepository

interface WorkflowEdgeRepository : JpaRepository<WorkflowEdge, Long> {
  fun findByWorkflowId(workflowId: Long): List<WorkflowEdge>

  fun deleteByWorkflowId(workflowId: Long)
}
