/*
 * Spring Data JPA repository of plugin parameter settings, keyed by Long id, whose finders Spring
 * derives from the method names.
 */
package io.telrarel.orknux.server.plugin

import org.springframework.data.jpa.repository.JpaRepository

interface PluginParameterSettingRepository : JpaRepository<PluginParameterSetting, Long> {
    fun findByPluginIdAndWorkspaceId(pluginId: Long, workspaceId: Long): List<PluginParameterSetting>

    fun findByWorkspaceId(workspaceId: Long): List<PluginParameterSetting>

    /**
     * Returns null when no setting matches all three.
     */
    fun findByPluginIdAndWorkspaceIdAndName(
        pluginId: Long, workspaceId: Long, name: String,
    ): PluginParameterSetting?
}
