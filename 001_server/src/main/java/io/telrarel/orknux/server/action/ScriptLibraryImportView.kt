package io.telrarel.orknux.server.action

/** One script library a script has said it wants to use, and the name it calls it by. */
data class ScriptLibraryImportView(
    val libraryId: Long,
    val name: String,
)
