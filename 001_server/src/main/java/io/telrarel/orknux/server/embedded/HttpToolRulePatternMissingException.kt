/*
 * Refuses a rule with no URL pattern, asking for a whole-URL regular expression or removal.
 */
package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.graphql.Refusal

/** A rule without a URL pattern. */
class HttpToolRulePatternMissingException(
    val position: Int,
) : RuntimeException("Rule $position has no URL pattern. Write a regular expression for the whole URL, or remove the rule."),
    Refusal {
    /**
     * Arguments carry only the position.
     */
    override val arguments: Map<String, Int> get() = mapOf("position" to position)
}
