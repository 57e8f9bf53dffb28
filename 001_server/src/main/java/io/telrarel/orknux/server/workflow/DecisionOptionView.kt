package io.telrarel.orknux.server.workflow

/** A decision node's branch, reduced to what a node card can show about it. */
data class DecisionOptionView(
    val name: String,
    val description: String,
)
