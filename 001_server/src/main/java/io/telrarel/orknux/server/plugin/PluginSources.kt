/*
 * Looks up a persisted plugin's stored source code and its library files by the plugin's id, so
 * both methods need a plugin that has already been saved.
 */
package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.workflow.script.PluginLibraryFile
import org.springframework.stereotype.Component

/**
 * Resolves a persisted [Plugin]'s code and libraries from their rows.
 */
@Component
class PluginSources(
    private val libraries: PluginLibraryRepository,
    private val code: PluginCodeRepository,
) {
    /**
     * An unsaved plugin (null id) fails in requireNotNull, and a missing code row fails with an
     * error naming the plugin key.
     */
    fun sourceOf(plugin: Plugin): String =
        code.sourceOf(requireNotNull(plugin.id)) ?: error("plugin ${plugin.key} has no row")

    /**
     * Library rows come back in ascending position order, each turned into a path and source pair,
     * and no rows give an empty list.
     */
    fun librariesOf(plugin: Plugin): List<PluginLibraryFile> =
        libraries
            .findByPluginIdOrderByPositionAsc(requireNotNull(plugin.id))
            .map { PluginLibraryFile(it.path, it.source) }
}
