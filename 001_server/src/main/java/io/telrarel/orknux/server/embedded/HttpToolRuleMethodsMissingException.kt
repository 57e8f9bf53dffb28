/*
 * Refuses a rule with no methods, quoting its position and the allowed methods.
 */
package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.graphql.Refusal

/** A rule naming no method at all. */
class HttpToolRuleMethodsMissingException(
    val position: Int,
) : RuntimeException(
    "Rule $position allows no method. Choose at least one of " + HttpToolPolicy.METHODS.joinToString(", ") + ".",
),
    Refusal {
    /**
     * Only the position goes into the refusal arguments.
     */
    override val arguments: Map<String, Int> get() = mapOf("position" to position)
}
