// PLACEHOLDER until issue 18 merges
package io.telrarel.orknux.workflow.execution

import org.springframework.stereotype.Component

/** How long a workflow step may run before it is taken as lost (placeholder: an hour). */
@Component
class StepRecovery {
    fun stepTimeoutSeconds(): Long = 3_600L
}
