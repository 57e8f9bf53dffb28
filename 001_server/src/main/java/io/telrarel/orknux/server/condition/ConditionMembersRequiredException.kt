package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.graphql.Refusal

/** An ALL or ANY condition with no members. */
class ConditionMembersRequiredException(val type: ConditionType) : RuntimeException("A $type condition needs at least one member condition"), Refusal {
    /**
     * Carries the name of the ALL or ANY type that lacked members.
     */
    override val arguments: Map<String, Any?> get() = mapOf("type" to type.name)
}
