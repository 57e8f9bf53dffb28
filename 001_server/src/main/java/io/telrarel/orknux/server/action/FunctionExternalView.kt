/*
 * Pairs a variable id with that variable's name and type.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.variable.VariableType

data class FunctionExternalView(
    val variableId: Long,
    val name: String,
    val type: VariableType,
)
