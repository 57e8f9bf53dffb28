package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/**
 * No skill has this id.
 *
 * @property id the id that didn't resolve.
 */
class SkillNotFoundException(val id: Long) : RuntimeException("No skill with id $id"), Refusal {
    /**
     * The id stays numeric, matching the skill's Long id.
     */
    override val arguments = mapOf("id" to id)
}
