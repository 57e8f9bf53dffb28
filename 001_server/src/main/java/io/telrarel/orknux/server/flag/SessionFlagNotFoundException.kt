/*
 * Refusal for a missing flag id, which it exposes as its argument.
 */
package io.telrarel.orknux.server.flag

import io.telrarel.orknux.server.graphql.Refusal

class SessionFlagNotFoundException(val id: Long) :
    RuntimeException("No flag with id $id"),
    Refusal {
    override val arguments: Map<String, Any?> get() = mapOf("id" to id)
}
