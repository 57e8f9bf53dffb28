package io.telrarel.orknux.server.plugin

/**
 * A plugin export as the UI sees it, with enough type to draw its signature.
 */
data class PluginFunctionView(
    val name: String,
    val description: String?,
    val params: List<PluginFunctionParamView>,
    val returnType: String,
    /** For a function that declares its result object, its name - resolves against the object definitions. */
    val returnObject: String? = null,
    val signature: String,
    val source: String? = null
)
