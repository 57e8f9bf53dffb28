package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A skill id that breaks [SkillKeys.usable]: only letters, underscores and
 * hyphens are allowed, at most [SkillKeys.KEY_LENGTH] of them.
 *
 * @property key what was offered.
 */
class SkillKeyInvalidException(val key: String) : RuntimeException(
    "\"$key\" cannot be a skill id: letters, underscores and hyphens only, up to ${SkillKeys.KEY_LENGTH} of them"
), Refusal {
    /**
     * The offered key is reported unchanged, even when it is empty or too long.
     */
    override val arguments = mapOf("key" to key)
}
