package io.telrarel.orknux.server.plugin

/**
 * A plugin's id, key and name paired with the tools it declares.
 */
data class PluginToolDeclarations(
    val id: Long,
    val key: String,
    val name: String,
    val declaredTools: String,
)
