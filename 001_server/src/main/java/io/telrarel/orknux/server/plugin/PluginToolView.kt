/*
 * Holds one plugin tool's name, optional description, parameters and return type.
 */
package io.telrarel.orknux.server.plugin

data class PluginToolView(
    val name: String,
    val description: String?,
    val params: List<PluginFunctionParamView>,
    val returnType: String,
    val returnObject: String? = null,
    val proxyOf: String?,
)
