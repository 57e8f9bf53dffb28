/*
 * Refusal raised when a variable must stay a secret because it is the credential of the listed
 * readers.
 */
package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

class VariableSecrecyHeldException(val name: String, val readers: List<String>) : RuntimeException(
    "\"$name\" is the credential of ${readers.joinToString(", ")}, so it has to stay a secret. A value is read " +
        "with the list, and a key on a list is a key on a screen.",
),
    Refusal {
    /**
     * Passes the name and the reader list as arguments.
     */
    override val arguments = mapOf("name" to name, "readers" to readers)
}
