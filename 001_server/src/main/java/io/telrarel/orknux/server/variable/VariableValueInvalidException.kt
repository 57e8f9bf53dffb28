/*
 * Refusal for a value a variable cannot hold; why is placed after the colon in the message.
 */
package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

class VariableValueInvalidException(
    val name: String,
    val why: String,
) : RuntimeException(
    "\"$name\" cannot hold that: $why",
),
    Refusal {
    override val arguments = mapOf("name" to name, "why" to why)
}
