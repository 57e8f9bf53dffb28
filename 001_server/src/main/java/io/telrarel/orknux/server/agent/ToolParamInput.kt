/*
 * Input for one tool parameter: name, value type, optional object id.
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.action.ValueType

data class ToolParamInput(
    val name: String,
    val type: ValueType,
    val objectId: Long? = null,
)
