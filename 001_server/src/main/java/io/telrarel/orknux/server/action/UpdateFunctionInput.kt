/*
 * Carries the optional fields of a function update, every one nullable with a null default, so a
 * caller can build an instance naming only the fields it sets.
 */
package io.telrarel.orknux.server.action

data class UpdateFunctionInput(
    val name: String? = null,
    val description: String? = null,
    val language: CodeLanguage? = null,
    val source: String? = null,
    val typescript: String? = null,
    val returnType: ValueType? = null,
    val returnObjectId: Long? = null,
    val params: List<FunctionParamInput>? = null,
    val externalVariableIds: List<Long>? = null,
    val imports: List<ScriptImportInput>? = null,
    val libraries: List<ScriptLibraryImportInput>? = null,
)
