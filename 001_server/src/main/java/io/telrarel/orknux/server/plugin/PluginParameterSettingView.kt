package io.telrarel.orknux.server.plugin

/** One declared parameter, with what is set for it. */
data class PluginParameterSettingView(
    val name: String,
    val description: String?,
    val type: String,
    val connectionType: String?,
    val required: Boolean,
    val secret: Boolean,
    val options: List<String> = emptyList(),
    val literal: String?,
    val secretSet: Boolean = false,
    val variableId: String?,
    val variableName: String?,
    val missing: Boolean,
)
