/*
 * Refuses tool source for a caller-given reason, used as both message and argument.
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

class ToolSourceInvalidException(
    val reason: String,
) : RuntimeException(reason),
    Refusal {
    override val arguments = mapOf("reason" to reason)
}
