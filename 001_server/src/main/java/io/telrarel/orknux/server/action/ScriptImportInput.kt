package io.telrarel.orknux.server.action

/**
 * One function a script wants to use: which one, and the name the script will call it by.
 */
data class ScriptImportInput(
    val functionId: Long,
    val name: String,
)
