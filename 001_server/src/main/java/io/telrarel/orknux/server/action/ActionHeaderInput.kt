package io.telrarel.orknux.server.action

/** One header row as it arrives. */
data class ActionHeaderInput(val name: String, val value: String? = null, val variableId: Long? = null)
