package io.telrarel.orknux.connector.model

/** One question a decision node asks a model; its answer is read back under [key]. */
data class DecisionQuestion(
    val key: String,
    val kind: DecisionQuestionKind,
    val instructions: String,
    val options: List<DecisionOption> = emptyList(),
)
