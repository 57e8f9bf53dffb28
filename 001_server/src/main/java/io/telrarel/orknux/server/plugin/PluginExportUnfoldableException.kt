package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A plugin has edited functions, but its bundle's `export default` could not be
 * found to fold the edits back over.
 */
class PluginExportUnfoldableException(
    val name: String,
) : RuntimeException(
        "$name has edited functions, but its bundle's `export default` could not be found to fold them" +
            " over - download the original and carry the edits by hand",
    ),
    Refusal {
    /**
     * The name goes into the refusal arguments, so a client can build its own message without
     * parsing this text.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}
