/*
 * Holds one plugin type's name, base, parameters and its suggest and validate flags.
 */
package io.telrarel.orknux.server.plugin

data class PluginTypeView(
    val name: String,
    val description: String?,
    val base: String,
    val parameters: List<PluginParameterView>,
    val suggests: Boolean,
    val validates: Boolean,
)
