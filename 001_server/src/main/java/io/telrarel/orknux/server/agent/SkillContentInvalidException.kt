package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Content that can't be taken as a skill; [reason] says why.
 */
class SkillContentInvalidException(val reason: String) : RuntimeException(reason), Refusal {
    /**
     * The reason text serves as both the message and the argument.
     */
    override val arguments = mapOf("reason" to reason)
}
