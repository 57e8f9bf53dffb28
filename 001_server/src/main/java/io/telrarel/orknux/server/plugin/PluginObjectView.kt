package io.telrarel.orknux.server.plugin

/** An object shape a plugin declares, which its functions take or answer. */
data class PluginObjectView(val name: String, val description: String?, val properties: List<PluginObjectPropertyView>)
