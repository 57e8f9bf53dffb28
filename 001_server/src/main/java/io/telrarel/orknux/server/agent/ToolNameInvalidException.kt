package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** A name an agent cannot call a tool by is refused. */
class ToolNameInvalidException(val name: String) :
    RuntimeException("\"$name\" is not a name an agent can call a tool by: letters, digits and underscores, starting with a letter"),
    Refusal {
    /**
     * Passes the refused name as "name"; the message states the naming rule.
     */
    override val arguments = mapOf("name" to name)
}
