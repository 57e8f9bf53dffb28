package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.graphql.Refusal

/** A value check with nothing to check against. */
class ConditionValuesRequiredException(val check: ConditionCheck) : RuntimeException("A $check check needs at least one value"), Refusal {
    /**
     * Carries the name of the check that got no values.
     */
    override val arguments: Map<String, Any?> get() = mapOf("check" to check.name)
}
