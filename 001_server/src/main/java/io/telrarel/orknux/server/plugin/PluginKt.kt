@file:JvmName("PluginKt")

package io.telrarel.orknux.server.plugin

/**
 * What the settings page draws for one plugin - the stored facts from the plugin row, plus what
 * the code declares and the parameters, permissions and other catalogs passed in.
 */
fun Plugin.view(
    declared: List<PluginFunctionView>,
    parameters: List<PluginParameterView> = emptyList(),
    permissions: List<PluginPermissionView> = emptyList(),
    libraries: List<String> = emptyList(),
    skills: List<PluginSkillView> = emptyList(),
    objects: List<PluginObjectView> = emptyList(),
    types: List<PluginTypeView> = emptyList(),
    connectionTypes: List<PluginConnectionTypeView> = emptyList(),
    actions: List<PluginActionView> = emptyList(),
): PluginView = PluginView(
    id = requireNotNull(this.id).toString(),
    key = this.key,
    name = this.name,
    filename = this.filename,
    sizeBytes = this.sizeBytes,
    apiVersion = this.apiVersion,
    declaredFunctions = declared,
    declaredParameters = parameters,
    permissions = permissions,
    permissionsAcceptedAt = this.permissionsAcceptedAt?.toString(),
    permissionsAcceptedBy = this.permissionsAcceptedBy,
    sha256 = this.sha256,
    uploadedAt = this.uploadedAt.toString(),
    uploadedBy = this.uploadedBy,
    connectionTypes = connectionTypes,
    actions = actions,
    enabled = this.enabled,
    libraries = libraries,
    skills = skills,
    objects = objects,
    types = types,
    marketplaceKey = this.marketplaceKey,
    marketplaceVersion = this.marketplaceVersion,
    icon = this.icon,
    iconDark = this.iconDark,
    summary = this.summary,
    author = this.author,
    version = this.version,
)
