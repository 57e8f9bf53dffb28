package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Another skill in the workspace already has this id.
 */
class SkillKeyTakenException(val key: String) :
    RuntimeException("A skill with the id \"$key\" already exists in this workspace"), Refusal {
    /**
     * This holds the id that was asked for, not any suffixed alternative.
     */
    override val arguments = mapOf("key" to key)
}
