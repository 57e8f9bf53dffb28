/*
 * Signals that a flag is already cleared, and hands its id to the Refusal as its only argument.
 */
package io.telrarel.orknux.server.flag

import io.telrarel.orknux.server.graphql.Refusal

class SessionFlagAlreadyClearedException(
    val id: Long,
) : RuntimeException("Flag $id is already cleared"), Refusal {
    override val arguments: Map<String, Any> get() = mapOf("id" to id)
}
