package io.telrarel.orknux.server.action

/**
 * One header row as it is returned: its value, or the variable it reads.
 */
data class ActionHeaderView(val name: String, val value: String?, val variableId: String?, val variableName: String?)
