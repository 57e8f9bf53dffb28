package io.telrarel.orknux.server.plugin

/** A parameter a plugin declares, which each workspace sets for it. */
data class PluginParameterView(val name: String, val description: String?, val type: String, val connectionType: String? = null, val required: Boolean = false, val secret: Boolean = false, val options: List<String> = emptyList())
