package io.telrarel.orknux.workflow.execution

import org.springframework.data.jpa.repository.JpaRepository

interface ExecutionLogRepository : JpaRepository<ExecutionLog, Long> {
    /**
     * Ordered by id, so lines come back in the order they were saved.
     */
    fun findByExecutionIdOrderByIdAsc(executionId: Long): List<ExecutionLog>
}
