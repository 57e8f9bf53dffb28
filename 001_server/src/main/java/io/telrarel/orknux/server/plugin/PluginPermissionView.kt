package io.telrarel.orknux.server.plugin

/** A permission a plugin asks for, and what granting it lets the plugin do. */
data class PluginPermissionView(val name: String, val description: String)
