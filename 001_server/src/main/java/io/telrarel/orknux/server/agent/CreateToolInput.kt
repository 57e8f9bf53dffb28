package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.action.CodeLanguage
import io.telrarel.orknux.server.action.ScriptImportInput
import io.telrarel.orknux.server.action.ScriptLibraryImportInput

// Dane wejściowe do utworzenia narzędzia.
data class CreateToolInput(
    val workspaceId: Long,
    val name: String,
    val description: String? = null,
    val summary: String? = null,
    val language: CodeLanguage? = null,
    val source: String? = null,
    val typescript: String? = null,
    val params: List<ToolParamInput>? = null,
    val externalVariableIds: List<Long>? = null,
    val imports: List<ScriptImportInput>? = null,
    val libraries: List<ScriptLibraryImportInput>? = null
)
