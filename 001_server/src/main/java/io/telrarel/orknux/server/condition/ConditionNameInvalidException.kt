package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.graphql.Refusal

/** A condition name that is blank or too long. */
class ConditionNameInvalidException(val name: String) : RuntimeException("A condition name is 1 to 120 characters"), Refusal {
    /**
     * Carries the name as given, before trimming, so spaces still show.
     */
    override val arguments: Map<String, Any?> get() = mapOf("name" to name)
}
