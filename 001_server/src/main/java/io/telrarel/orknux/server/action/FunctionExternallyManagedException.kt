package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A plugin's function is removed only with its plugin; what it declares changes by loading the plugin again.
 */
class FunctionExternallyManagedException(
    val name: String,
) : RuntimeException(
    "\"$name\" is provided by a plugin and cannot be changed here. " +
        "Load the plugin again to change what it declares.",
), Refusal {
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}
