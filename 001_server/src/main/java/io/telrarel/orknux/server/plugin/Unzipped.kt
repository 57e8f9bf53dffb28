package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.workflow.script.PluginLibraryFile

/**
 * The contents of a plugin bundle, unzipped.
 *
 * @param filename the bundle's file name
 * @param source the text of the entry-point script
 * @param libraries the library files the bundle carries
 * @param manifest the plugin manifest, if the bundle carries one
 * @param icon the plugin icon, if the bundle carries one
 * @param iconDark the dark-theme plugin icon, if the bundle carries one
 */
data class Unzipped(
        val filename: String,
        val source: String,
        val libraries: List<PluginLibraryFile>,
        val manifest: PluginManifest?,
        val icon: String?,
        val iconDark: String? = null,
)
