package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.graphql.Refusal

/** A rule URL pattern longer than [max] characters. */
class HttpToolRulePatternTooLongException(
    val position: Int,
    val max: Int,
) : RuntimeException("The URL pattern of rule $position is longer than $max characters."),
    Refusal {
    /**
     * The limit travels with the refusal, so the wording quotes the same number the message
     * states.
     */
    override val arguments: Map<String, Int> get() = mapOf("position" to position, "max" to max)
}
