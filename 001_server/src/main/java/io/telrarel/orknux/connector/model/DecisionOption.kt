package io.telrarel.orknux.connector.model

/** One option a CHOICE question offers, named as the edge it leads down. */
data class DecisionOption(val name: String, val description: String = "")
