package io.telrarel.orknux.server.agent

/**
 * A skill found by a search: its name, id, description, the catalog it
 * belongs to, and its lines.
 */
data class SkillMatch(
    val name: String,
    val id: String,
    val description: String?,
    val catalog: String,
    val lines: List<String>,
)
