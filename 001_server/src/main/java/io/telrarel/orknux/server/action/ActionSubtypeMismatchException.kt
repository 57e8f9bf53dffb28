package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A subtype was given under a type it does not belong to. */
class ActionSubtypeMismatchException(val type: ActionType, val subtype: ActionSubtype) :
    RuntimeException("${label(subtype)} is a kind of ${subtype.type.name.lowercase()} action, not of ${type.name.lowercase()}"), Refusal {
    /**
     * Both enums go out by name; only the message lowercases them.
     */
    override val arguments: Map<String, String> get() = mapOf("type" to type.name, "subtype" to subtype.name)
}
