/*
 * Refusal for a rejected variable name; the message states the rule of letters, digits and
 * underscores, starting with a letter.
 */
package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

class VariableNameInvalidException(
    val name: String,
) : RuntimeException(
    "\"$name\" cannot be a variable name. A name is letters, digits and underscores, " +
        "starting with a letter — a function receives it as an argument, and an argument has to be nameable.",
),
    Refusal {
    /**
     * Only the rejected name is passed as an argument.
     */
    override val arguments = mapOf("name" to name)
}
