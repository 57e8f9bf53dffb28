/*
 * Immutable object snapshot holding its property views and its audit fields as strings.
 */
package io.telrarel.orknux.server.obj

data class ObjectView(
    val id: Long,
    val workspaceId: Long?,
    val pluginId: Long? = null,
    val name: String,
    val description: String?,
    val properties: List<ObjectPropertyView>,
    val propertyCount: Int,
    val createdAt: String,
    val createdBy: String,
    val lastModifiedAt: String,
    val lastModifiedBy: String,
)
