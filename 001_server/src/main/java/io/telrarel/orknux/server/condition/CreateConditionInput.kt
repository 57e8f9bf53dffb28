package io.telrarel.orknux.server.condition

/** A new condition; a VALUE one names its check and values, a FUNCTION one its function, ALL and ANY their members. */
data class CreateConditionInput(
    val workspaceId: Long,
    val workflowId: Long? = null,
    val name: String,
    val description: String? = null,
    val type: ConditionType = ConditionType.VALUE,
    val check: ConditionCheck? = null,
    val values: List<String>? = null,
    val negate: Boolean? = null,
    val functionId: Long? = null,
    val members: List<Long>? = null,
)
