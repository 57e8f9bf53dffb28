/*
 * Holds a parameter's default as a named, typed expression; mode defaults to VALUE.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.workflow.MappingMode

data class ActionParamDefault(
    val name: String,
    val type: ValueType,
    val expression: String,
    val mode: MappingMode = MappingMode.VALUE
)
