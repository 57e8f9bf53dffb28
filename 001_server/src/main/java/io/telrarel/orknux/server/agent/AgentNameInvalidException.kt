package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** An agent needs a name of at most [limit] characters. */
class AgentNameInvalidException(val name: String, val limit: Int) :
    RuntimeException("\"$name\" cannot be an agent name: it needs one, of at most $limit characters"), Refusal {
    /**
     * The name is passed on as given, so an empty or overlong one shows verbatim.
     */
    override val arguments = mapOf("name" to name, "limit" to limit)
}
