/*
 * Read form of a tool parameter, adding the referenced object's name.
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.action.ValueType

data class ToolParamView(
    val name: String,
    val type: ValueType,
    val objectId: Long?,
    val objectName: String?,
)
