package io.telrarel.orknux.workflow.execution

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional
import java.math.BigDecimal

/** Data access for a run's steps. */
interface ExecutionStepRepository : JpaRepository<ExecutionStep, Long> {
    fun findByExecutionIdAndNodeKey(executionId: Long, nodeKey: String): ExecutionStep?

    fun findByExecutionIdOrderByOrderAsc(executionId: Long): List<ExecutionStep>

    /** Adds a model call's cost to a step; an unpriced call marks the step's spend as partly unpriced. */
    @Modifying
    @Transactional
    @Query(
        "update ExecutionStep s set s.cost = coalesce(s.cost, 0) + :cost, " +
            "s.unpriced = case when :unpriced = true then true else s.unpriced end " +
            "where s.executionId = :executionId and s.nodeKey = :nodeKey",
    )
    /**
     * Returns rows updated: 0 when the run has no step with that key. coalesce starts a step with
     * no cost from zero, so null plus 0.002 gives 0.002. Once unpriced is true it never goes back
     * to false.
     */
    fun addSpend(executionId: Long, nodeKey: String, cost: BigDecimal, unpriced: Boolean): Int
}
