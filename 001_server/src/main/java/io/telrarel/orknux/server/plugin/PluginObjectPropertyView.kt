package io.telrarel.orknux.server.plugin

/** One property of a [PluginObjectView]. */
data class PluginObjectPropertyView(
    val name: String,
    val kind: String,
    val of: String?,
    val elementKind: String?,
    val description: String?,
)
