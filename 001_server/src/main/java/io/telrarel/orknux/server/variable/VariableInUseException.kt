/*
 * Refusal raised when a variable cannot be removed because the listed functions take it as an
 * external parameter.
 */
package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

class VariableInUseException(
    val name: String,
    val functions: List<String>,
) : RuntimeException(
    "\"$name\" is an external parameter of ${functions.joinToString(", ")}. Take it off those functions first; " +
        "removing it here would change what they are handed.",
),
    Refusal {
    /**
     * Passes the name and the function list as this Refusal's arguments.
     */
    override val arguments = mapOf("name" to name, "functions" to functions)
}
