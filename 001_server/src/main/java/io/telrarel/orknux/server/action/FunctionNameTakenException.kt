package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A name cannot belong to two functions in the same workspace.
 */
class FunctionNameTakenException(
    val name: String,
) : RuntimeException(
    "A function named \"$name\" already exists in this workspace",
),
    Refusal {
    /**
     * Uniqueness holds per workspace; the same name may exist in another workspace.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}
