/*
 * Refusal for an action on a function that others import; `importers` are joined with commas in
 * the message.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

class FunctionImportedException(
    val name: String,
    val importers: List<String>,
) : RuntimeException("$name is imported by ${importers.joinToString(", ")}"), Refusal {
    override val arguments: Map<String, Any> get() = mapOf("name" to name, "importers" to importers)
}
