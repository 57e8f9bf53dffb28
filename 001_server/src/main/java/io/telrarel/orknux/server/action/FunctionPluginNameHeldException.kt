package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a plugin's function would be renamed. */
class FunctionPluginNameHeldException(
    val name: String,
) : RuntimeException("$name is a plugin's function and keeps the name the plugin declared; everything else about it may change"),
    Refusal {
    /**
     * Only renaming a plugin's function is refused; changing anything else about it is allowed.
     */
    override val arguments = mapOf("name" to name)
}
