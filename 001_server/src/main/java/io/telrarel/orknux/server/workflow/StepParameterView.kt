package io.telrarel.orknux.server.workflow

/**
 * One parameter of a workflow step.
 */
data class StepParameterView(
    val nodeKey: String,
    val name: String,
    val value: String,
    val reference: Boolean,
    val expression: String,
)
