package io.telrarel.orknux.server.action

/** A request to run a function of a workspace with the given arguments and externals. */
data class RunFunctionInput(
    val workspaceId: Long,
    val functionId: Long,
    val arguments: List<FunctionArgumentInput>? = null,
    val externals: List<FunctionArgumentInput>? = null,
)
