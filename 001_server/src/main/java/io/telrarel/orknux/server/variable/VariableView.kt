package io.telrarel.orknux.server.variable

/**
 * A variable as listed. A secret's [value] is never listed, only whether it is [set]; it is read
 * alone, by those who may read the workspace's secrets.
 */
data class VariableView(
    val id: Long,
    val workspaceId: Long,
    val catalogId: Long,
    val name: String,
    val description: String?,
    val type: VariableType,
    val kind: VariableKind,
    val elementType: VariableType?,
    val customType: String?,
    val typeArguments: String?,
    val value: String?,
    val set: Boolean,
    val lastModifiedAt: String,
    val lastModifiedBy: String,
)
