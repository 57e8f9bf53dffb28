package io.telrarel.orknux.server.action

/**
 * Input for creating a function.
 */
data class CreateFunctionInput(
    val workspaceId: Long,
    val name: String,
    val description: String? = null,
    val language: CodeLanguage? = null,
    val source: String? = null,
    val typescript: String? = null,
    val returnType: ValueType? = null,
    val returnObjectId: Long? = null,
    val params: List<FunctionParamInput>? = null,
    /** Variables the function may read directly. */
    val externalVariableIds: List<Long>? = null,
    val imports: List<ScriptImportInput>? = null,
    /** Packages the function may use. */
    val libraries: List<ScriptLibraryImportInput>? = null,
)
