package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** A catalog still granted to agents cannot be deleted; the refusal names those agents. */
class SkillCatalogInUseException(val name: String, val agents: List<String>) :
    RuntimeException("$name is granted to ${agents.joinToString(", ")}, so it cannot be deleted"),
    Refusal {
    /**
     * Refusal exposes the catalog name and agent list separately from the exception message.
     */
    override val arguments get() = mapOf("name" to name, "agents" to agents)
}
