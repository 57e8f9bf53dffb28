package io.telrarel.orknux.server.plugin

/**
 * One enabled plugin's declared skills, kept as the raw serialized string.
 */
data class PluginSkillDeclarations(
    val id: Long,
    val key: String,
    val name: String,
    val declaredSkills: String,
)
