package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A name a script cannot be called by is refused. */
class FunctionNameInvalidException(
    val name: String,
) : RuntimeException("\"$name\" is not a name a script can be called by"), Refusal {
    /**
     * Refused names are reported back unchanged, quoted in the message.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}
