/*
 * Refusal for a type name that no enabled plugin defines; only that name is passed as an argument.
 */
package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

class VariableTypeUnknownException(
    val type: String,
) : RuntimeException(
    "No plugin that is switched on defines a type called \"$type\".",
),
    Refusal {
    override val arguments = mapOf("type" to type)
}
