package io.telrarel.orknux.server.action

/**
 * One header of an action: either a [literal] value or the [variableId] of a variable to read it from.
 */
data class ActionHeaderRow(val name: String, val literal: String? = null, val variableId: Long? = null)
