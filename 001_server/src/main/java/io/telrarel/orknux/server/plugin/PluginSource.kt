package io.telrarel.orknux.server.plugin

/** A plugin's source and, when there is one, its TypeScript. */
data class PluginSource(
    val source: String,
    val typescript: String?,
)
