package io.telrarel.orknux.server.plugin

/**
 * What the script says about itself — the author's own claims. All of it is optional.
 */
data class PluginManifest(
    val name: String?,
    val summary: String?,
    val author: String?,
    val version: String?,
    /** The manifest's own icon paths, kept as-is. */
    val icon: String?,
    val iconDark: String?,
)
