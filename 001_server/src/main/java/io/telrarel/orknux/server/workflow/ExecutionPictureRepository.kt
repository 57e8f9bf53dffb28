package io.telrarel.orknux.server.workflow

import org.springframework.data.jpa.repository.JpaRepository

/**
 * The count covers every node of the run, not one node.
 */
interface ExecutionPictureRepository : JpaRepository<ExecutionPicture, Long> {
    /** How many pictures a run has drawn, against the most one run may draw. */
    fun countByExecutionId(executionId: Long): Long
}
