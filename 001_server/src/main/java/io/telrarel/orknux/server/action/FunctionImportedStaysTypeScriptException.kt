/*
 * Refusal raised when an imported function would leave TypeScript; the message joins the importers
 * with commas.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Why a function that is imported cannot change language.
 */
class FunctionImportedStaysTypeScriptException(
    val name: String,
    val importers: List<String>,
) : RuntimeException(
    "$name is imported by ${importers.joinToString(", ")}, so it has to stay TypeScript: " +
        "a Python function cannot be imported",
),
    Refusal {
    /**
     * The keys match the fields, so the name and the whole importer list reach the refusal.
     */
    override val arguments: Map<String, Any> get() = mapOf("name" to name, "importers" to importers)
}
