package io.telrarel.orknux.workflow.execution

/**
 * One mapping of a step, ready to evaluate: a [reference] to a value of the run, or a text that may
 * hold `{{...}}` placeholders. [type] types a value read from a variable; [placeholders] carries
 * the answers already settled for some placeholders.
 */
data class NodeBinding(
    val expression: String,
    val reference: Boolean = false,
    val type: String? = null,
    val placeholders: Map<String, String>? = null,
)
