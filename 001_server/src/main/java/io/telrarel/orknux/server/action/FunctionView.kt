/*
 * Bundles what is shown about one function: its scope and optional plugin, source and language,
 * return type, declared params, workspace externals, imports, libraries and last-modified stamps,
 * with timestamps kept as strings.
 */
package io.telrarel.orknux.server.action

/**
 * Params and externals stay separate lists, declared parameters being handed to the code before
 * externals; editedAt and editedBy default to null.
 */
data class FunctionView(
    val id: Long,
    val workspaceId: Long?,
    val scope: FunctionScope,
    val editable: Boolean,
    val plugin: FunctionPluginView?,
    val name: String,
    val description: String?,
    val language: CodeLanguage,
    val source: String,
    val typescript: String?,
    val returnType: ValueType,
    val returnObjectId: Long?,
    val returnObjectName: String?,
    val params: List<FunctionParamView>,
    val externals: List<FunctionExternalView>,
    val timeoutSeconds: Int?,
    val imports: List<ScriptImportView>,
    val libraries: List<ScriptLibraryImportView>,
    val signature: String,
    val lastModifiedAt: String,
    val lastModifiedBy: String,
    val editedAt: String? = null,
    val editedBy: String? = null,
)
