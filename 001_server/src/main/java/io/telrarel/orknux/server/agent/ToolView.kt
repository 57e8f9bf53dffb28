/*
 * Read form of a stored tool: identity, workspace, code and language, declared parameters,
 * workspace externals, imports and libraries, signature, enabled flag and last change.
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.action.CodeLanguage
import io.telrarel.orknux.server.action.FunctionExternalView
import io.telrarel.orknux.server.action.ScriptImportView
import io.telrarel.orknux.server.action.ScriptLibraryImportView

data class ToolView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val description: String?,
    val summary: String?,
    val language: CodeLanguage,
    val source: String,
    val typescript: String,
    val params: List<ToolParamView>,
    val externals: List<FunctionExternalView>,
    val timeoutSeconds: Int?,
    val imports: List<ScriptImportView>,
    val libraries: List<ScriptLibraryImportView>,
    val signature: String,
    val enabled: Boolean,
    val lastModifiedAt: String,
    val lastModifiedBy: String,
)
