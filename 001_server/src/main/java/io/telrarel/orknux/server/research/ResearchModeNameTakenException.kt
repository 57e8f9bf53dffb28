/*
 * Refuses a mode name already used in the workspace, passing that name on as its argument.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

class ResearchModeNameTakenException(
    val name: String,
) : RuntimeException("A research mode named \"$name\" already exists"),
    Refusal {
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}
