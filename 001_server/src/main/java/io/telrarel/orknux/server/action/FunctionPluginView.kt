package io.telrarel.orknux.server.action

/** A plugin's function: its id, its name and whether it is enabled. */
data class FunctionPluginView(
    val id: Long,
    val name: String,
    val enabled: Boolean = true,
)
