/*
 * Carries one plugin's metadata as a read-only value: identity, the stored file's name, size and
 * SHA-256 hash, API version, declared functions, parameters and permissions, who accepted
 * permissions and when, and upload details.
 */
package io.telrarel.orknux.server.plugin

/**
 * Every property from connectionTypes onward has a default (empty lists, enabled true, nulls), so
 * callers may omit them; data class equality and copy cover all properties.
 */
data class PluginView(
    val id: String,
    val key: String,
    val name: String,
    val filename: String,
    val sizeBytes: Double,
    val apiVersion: Int,
    val declaredFunctions: List<PluginFunctionView>,
    val declaredParameters: List<PluginParameterView>,
    val permissions: List<PluginPermissionView>,
    val permissionsAcceptedAt: String?,
    val permissionsAcceptedBy: String?,
    val sha256: String,
    val uploadedAt: String,
    val uploadedBy: String,
    val connectionTypes: List<PluginConnectionTypeView> = emptyList(),
    val actions: List<PluginActionView> = emptyList(),
    val enabled: Boolean = true,
    val libraries: List<String> = emptyList(),
    val skills: List<PluginSkillView> = emptyList(),
    val objects: List<PluginObjectView> = emptyList(),
    val types: List<PluginTypeView> = emptyList(),
    val marketplaceKey: String? = null,
    val marketplaceVersion: String? = null,
    val icon: String? = null,
    val iconDark: String? = null,
    val summary: String? = null,
    val author: String? = null,
    val version: String? = null,
)
