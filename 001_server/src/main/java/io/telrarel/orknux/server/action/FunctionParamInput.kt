/*
 * Carries a param's name, type and, when chosen, its object id.
 */
package io.telrarel.orknux.server.action

data class FunctionParamInput(
    val name: String,
    val type: ValueType,
    val objectId: Long? = null,
)
