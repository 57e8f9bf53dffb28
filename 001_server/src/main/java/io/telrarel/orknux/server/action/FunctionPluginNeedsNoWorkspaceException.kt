package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a plugin's function is asked for something that belongs to a single workspace. */
class FunctionPluginNeedsNoWorkspaceException(
    val wanted: String,
) : RuntimeException(
        "A plugin's function belongs to every workspace at once, so it cannot $wanted - those are one workspace's own",
    ),
    Refusal {
    /**
     * wanted is put into the sentence as written, so it should read as a verb phrase.
     */
    override val arguments = mapOf("wanted" to wanted)
}
