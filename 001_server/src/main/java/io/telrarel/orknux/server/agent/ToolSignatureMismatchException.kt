/*
 * Reports tool code whose argument count differs from declared parameters plus workspace
 * externals, giving all three counts in the message and arguments.
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

class ToolSignatureMismatchException(
    val found: Int,
    val params: Int,
    val externals: Int,
) : RuntimeException(
        "The code takes $found ${if (found == 1) "argument" else "arguments"}, but this " +
            "tool is handed ${params + externals}: $params declared" +
            (if (externals > 0) " and $externals from the workspace" else "") + ". The agent " +
                "fills the declared parameters and the sandbox passes them in that order, " +
                "so the code has to take all of them.",
    ),
    Refusal {
    override val arguments = mapOf("found" to found, "params" to params, "externals" to externals)
}
