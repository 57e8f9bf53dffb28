package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** An import that would make a loop; [path] lists the names along it. */
class ImportCycleException(val path: List<String>) : RuntimeException(
    "That import would make a loop: ${path.joinToString(" imports ")}",
), Refusal {

    /**
     * The path goes out as a list, so a loop of a, b, a reads "a imports b imports a" in the
     * message.
     */
    override val arguments: Map<String, List<String>>
        get() = mapOf("path" to path)
}
