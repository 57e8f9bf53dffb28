package io.telrarel.orknux.server.workflow

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query

interface WorkflowRepository : JpaRepository<Workflow, Long> {
    /** Moves a workflow's graph on by one revision and puts it back into draft, as a save does. */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(
        "update Workflow w set w.graphRevision = w.graphRevision + 1, w.status = :status where w.id = :id",
    )
    /**
     * Flushes first and clears the context afterwards, so reread any Workflow you hold. Returns
     * the number of rows changed, which is 0 for an unknown id.
     */
    fun bumpRevision(id: Long, status: WorkflowStatus): Int
}
