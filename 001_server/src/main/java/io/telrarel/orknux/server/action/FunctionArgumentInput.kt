package io.telrarel.orknux.server.action

/** A supplied value for one parameter, as JSON. */
data class FunctionArgumentInput(
    val name: String,
    val json: String,
)
