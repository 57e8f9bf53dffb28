package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.graphql.Refusal

/** A FUNCTION condition without its function. */
class ConditionFunctionRequiredException : RuntimeException("A FUNCTION condition names the function that decides it"), Refusal {
    /**
     * Nothing varies for this refusal, so it carries no arguments.
     */
    override val arguments: Map<String, Any?> get() = emptyMap()
}
