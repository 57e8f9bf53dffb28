package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Plugin-declared functions are read-only here; changes come only from reloading the plugin.
 */
class FunctionExternallyManagedException(
    val name: String,
) : RuntimeException(
    "\"$name\" is provided by a plugin and cannot be changed here. " +
        "Load the plugin again to change what it declares.",
), Refusal {
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}
