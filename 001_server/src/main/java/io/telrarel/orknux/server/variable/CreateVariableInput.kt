package io.telrarel.orknux.server.variable

/**
 * Input for creating a variable in a workspace.
 */
data class CreateVariableInput(
    val workspaceId: Long,
    val catalogId: Long,
    val name: String,
    val description: String? = null,
    val type: VariableType,
    val kind: VariableKind = VariableKind.SECRET,
    val elementType: VariableType? = null,
    val customType: String? = null,
    val typeArguments: String? = null,
    val value: String? = null,
)
