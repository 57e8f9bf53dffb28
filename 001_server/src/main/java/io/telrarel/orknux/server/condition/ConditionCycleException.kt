package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.graphql.Refusal

/** Member conditions that come back round to the condition. */
class ConditionCycleException(val name: String) : RuntimeException("$name would end up checking itself through its members"), Refusal {
    /**
     * Carries the name of the condition that would check itself.
     */
    override val arguments: Map<String, Any?> get() = mapOf("name" to name)
}
