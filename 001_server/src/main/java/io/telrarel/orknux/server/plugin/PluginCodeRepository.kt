package io.telrarel.orknux.server.plugin

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

/**
 * Keyed by the plugin's id, so each plugin has at most one code row.
 */
interface PluginCodeRepository : JpaRepository<PluginCode, Long> {
    /** The plugin's code, or null when it has no row. */
    @Query("select c.source from PluginCode c where c.pluginId = :pluginId")
    fun sourceOf(pluginId: Long): String?
}
