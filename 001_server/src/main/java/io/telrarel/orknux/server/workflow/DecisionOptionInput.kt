package io.telrarel.orknux.server.workflow

/** One option of a decision, as it is sent in. */
data class DecisionOptionInput(val name: String, val description: String? = null)
