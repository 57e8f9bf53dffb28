package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A workspace already holds a skill of this name.
 *
 * @property name the taken name.
 */
class SkillNameTakenException(val name: String) :
    RuntimeException("A skill named \"$name\" already exists in this workspace"), Refusal {
    /**
     * The argument repeats the name exactly as it was offered.
     */
    override val arguments = mapOf("name" to name)
}
