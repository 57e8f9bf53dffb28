package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.connector.model.DecisionQuestionKind

/** A question, to the editor. */
data class DecisionQuestionView(
    val key: String,
    val kind: DecisionQuestionKind,
    val instructions: String,
    val options: List<DecisionOptionView>,
)
