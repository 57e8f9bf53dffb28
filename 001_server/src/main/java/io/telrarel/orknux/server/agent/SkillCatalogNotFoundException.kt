package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/**
 * No skill catalog has this id.
 */
class SkillCatalogNotFoundException(val id: Long) :
    RuntimeException("No skill catalog with id $id"), Refusal {
    /**
     * The id is passed as a Long, not as text.
     */
    override val arguments = mapOf("id" to id)
}
