package io.telrarel.orknux.server.action

/**
 * One function a script has said it wants to use.
 */
data class ScriptImportView(
    val functionId: Long,
    val name: String,
    /** The imported function, if there is one. */
    val function: ImportedFunctionView?,
)
