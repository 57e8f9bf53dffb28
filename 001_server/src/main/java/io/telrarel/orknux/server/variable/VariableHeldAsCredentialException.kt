/*
 * Refusal raised when a variable cannot be removed because other things read it as their
 * credential.
 */
package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

/**
 * With exactly one reader the message says "it" and "its"; with zero or several readers it says
 * "them" and "their".
 */
class VariableHeldAsCredentialException(
    val name: String,
    val readers: List<String>,
) : RuntimeException(
    "\"$name\" is the credential of ${readers.joinToString(", ")}. Give ${if (readers.size == 1) "it" else "them"} " +
        "a value of ${if (readers.size == 1) "its" else "their"} own, or point at another secret, first — removing " +
        "it here would leave nothing to authenticate with.",
),
    Refusal {
    /**
     * Passes the name and the full reader list as this Refusal's arguments.
     */
    override val arguments = mapOf("name" to name, "readers" to readers)
}
