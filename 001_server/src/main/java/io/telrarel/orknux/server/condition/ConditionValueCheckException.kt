package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.graphql.Refusal

/** A value a check cannot use: no number for a comparison, no pattern for MATCHES. */
class ConditionValueCheckException(val check: ConditionCheck, val value: String) : RuntimeException("\"$value\" cannot be checked with $check"), Refusal {
    /**
     * Carries the check's name and the value exactly as it was given.
     */
    override val arguments: Map<String, Any?> get() = mapOf("check" to check.name, "value" to value)
}
