package io.telrarel.orknux.server.action

/** A named value a function is called with. */
data class FunctionParamView(
    val name: String,
    val type: ValueType,
    val objectId: Long?,
    val objectName: String?,
)
