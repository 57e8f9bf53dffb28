package io.telrarel.orknux.server.plugin

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Libraries of one plugin are read back in position order and removed together.
 */
interface PluginLibraryRepository : JpaRepository<PluginLibrary, Long> {

    /** Ordered by [PluginLibrary.position]. */
    fun findByPluginIdOrderByPositionAsc(pluginId: Long): List<PluginLibrary>

    /** One delete for all libraries of a plugin. */
    fun deleteByPluginId(pluginId: Long)
}
