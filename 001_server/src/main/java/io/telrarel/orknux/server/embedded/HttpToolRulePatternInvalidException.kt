package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A rule URL pattern that is not a regular expression. Carries the reason and the rule it came from
 * so the wording can quote both.
 */
class HttpToolRulePatternInvalidException(
    val position: Int,
    val pattern: String,
    val reason: String,
) : RuntimeException("The URL pattern of rule $position is not a regular expression: $reason."),
    Refusal {
    /**
     * The pattern and reason travel with the position, so a reworded refusal can quote the
     * rejected text and why it failed.
     */
    override val arguments: Map<String, Any> get() = mapOf("position" to position, "pattern" to pattern, "reason" to reason)
}
