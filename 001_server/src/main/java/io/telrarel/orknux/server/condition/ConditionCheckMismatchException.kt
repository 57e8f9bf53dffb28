package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.graphql.Refusal

/** A check given to a condition that checks no value, or missing from one that does. */
class ConditionCheckMismatchException(val type: ConditionType) : RuntimeException("A $type condition takes a check only when it is a VALUE condition, and a VALUE condition needs one"), Refusal {
    /**
     * Only the type's name is carried, not the enum itself.
     */
    override val arguments: Map<String, Any?> get() = mapOf("type" to type.name)
}
