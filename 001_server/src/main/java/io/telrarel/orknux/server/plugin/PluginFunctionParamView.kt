package io.telrarel.orknux.server.plugin

/** A saved function's parameter exactly as this version of its plugin declares it. */
data class PluginFunctionParamView(
    val name: String,
    val type: String,
    val objectName: String? = null,
    val required: Boolean = true,
    val default: String? = null,
)
