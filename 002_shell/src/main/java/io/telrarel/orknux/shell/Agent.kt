package io.telrarel.orknux.shell

/**
 * An agent: its [id] and [name], an optional [description], whether it is [enabled], the skill
 * catalogs it draws on and the skills it hides.
 */
data class Agent(
    val id: String,
    val name: String,
    val description: String?,
    val enabled: Boolean,
    val skillCatalogs: List<String>,
    val hiddenSkills: List<String>,
)
