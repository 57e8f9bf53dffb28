package io.telrarel.orknux.server.plugin

/** One install of a plugin, with what its code declares alongside what an operator decided. */
data class PluginDeclared(
    val id: Long,
    val key: String,
    val name: String,
    val enabled: Boolean,
    val declaredTools: String,
    val declaredActions: String,
    val declaredConnectionTypes: String,
)
