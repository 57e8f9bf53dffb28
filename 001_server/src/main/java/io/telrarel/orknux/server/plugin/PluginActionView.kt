package io.telrarel.orknux.server.plugin

/** An action a plugin declares, which workflows and agents act through. */
data class PluginActionView(val name: String, val description: String?, val params: List<PluginFunctionParamView>)
