/*
 * Refusal raised when a catalog already holds a variable with the given name.
 */
package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

/**
 * When moving is true, the message names the catalog; otherwise it says "this catalog". The
 * catalog is passed as an argument in both cases.
 */
class VariableNameTakenException(
    val name: String,
    val catalog: String,
    moving: Boolean = false,
) : RuntimeException(
    if (moving) {
        "The catalog \"$catalog\" already holds a variable named \"$name\""
    } else {
        "This catalog already holds a variable named \"$name\""
    },
),
    Refusal {
    override val arguments = mapOf("name" to name, "catalog" to catalog)
}
