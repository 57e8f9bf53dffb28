package io.telrarel.orknux.server.condition

/** A condition as lists and the editor show it, with [expression] saying in words what it checks. */
data class ConditionView(
    val id: Long,
    val workspaceId: Long,
    val workflowId: Long?,
    val name: String,
    val description: String?,
    val type: ConditionType,
    val check: ConditionCheck?,
    val values: List<String>,
    val negate: Boolean,
    val functionId: Long?,
    val functionName: String?,
    val members: List<Long>,
    val expression: String,
)
