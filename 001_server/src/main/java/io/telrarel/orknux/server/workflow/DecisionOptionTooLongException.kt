package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

/** An option's name is longer than an edge can carry. */
class DecisionOptionTooLongException(
    val option: String,
    val limit: Int,
) : RuntimeException("The option \"$option\" is longer than $limit characters, which an edge cannot carry"),
    Refusal {
    /**
     * The limit travels with the option name so the refusal can report both.
     */
    override val arguments: Map<String, Any> get() = mapOf("option" to option, "limit" to limit)
}
