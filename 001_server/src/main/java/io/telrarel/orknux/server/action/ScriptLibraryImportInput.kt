package io.telrarel.orknux.server.action

/** One script library a script wants to use: which one, and the name the script will call it by. */
data class ScriptLibraryImportInput(
    val libraryId: Long,
    val name: String,
)
