package io.telrarel.orknux.server.action

/** What the model said, and the code it proposes when it proposes code. */
data class FunctionAnswerView(
    /** The model's answer. */
    val answer: String,
    /** The function it proposes, or null when it proposes none. */
    val suggestion: FunctionCodeSuggestionView?,
)
