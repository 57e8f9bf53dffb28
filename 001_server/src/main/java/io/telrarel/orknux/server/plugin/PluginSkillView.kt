package io.telrarel.orknux.server.plugin

/** One skill doc of a plugin. */
data class PluginSkillView(
    /** The skill's name. */
    val name: String,
    /** The owning plugin's key. */
    val key: String,
    /** The optional one-line description. */
    val description: String?,
    val content: String,
)
