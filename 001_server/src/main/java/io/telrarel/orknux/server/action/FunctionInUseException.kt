/*
 * Refusal for an action on a function still called by others; `callers` are joined with commas in
 * the message.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

class FunctionInUseException(
    val name: String,
    val callers: List<String>,
) : RuntimeException("$name is called by ${callers.joinToString(", ")}"), Refusal {
    override val arguments: Map<String, Any> get() = mapOf("name" to name, "callers" to callers)
}
