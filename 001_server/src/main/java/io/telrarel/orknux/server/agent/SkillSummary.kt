package io.telrarel.orknux.server.agent

/**
 * A lean description of a skill: its label, id, description and the catalog
 * it comes from.
 */
data class SkillSummary(
    /** Human-readable label. */
    val name: String,
    val id: String,
    val description: String?,
    /** The catalog this skill comes from. */
    val catalog: String,
    /** Other catalogs that also offer this skill, in the same format as [catalog]. */
    val alsoIn: List<String> = emptyList(),
)
