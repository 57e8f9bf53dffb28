// PLACEHOLDER until workflow execution merges
package io.telrarel.orknux.workflow.execution

import java.math.BigDecimal
import org.springframework.stereotype.Component

/** Data access for a run's steps. */
@Component
class ExecutionStepRepository {
    fun addSpend(executionId: Long, nodeKey: String, cost: BigDecimal, unpriced: Boolean): Int = 0
}
