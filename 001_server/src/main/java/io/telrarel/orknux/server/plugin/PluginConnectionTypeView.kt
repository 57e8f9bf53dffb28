package io.telrarel.orknux.server.plugin

/**
 * A connection type an enabled plugin contributes, labelled with its plugin.
 *
 * [checks] tells whether connections of this type can be checked through the plugin.
 */
data class PluginConnectionTypeView(
    val id: String,
    val name: String,
    val label: String,
    val description: String?,
    val urlPlaceholder: String?,
    val defaultUrl: String? = null,
    val guide: String? = null,
    val checks: Boolean = false,
    val pluginKey: String,
    val pluginName: String,
)
