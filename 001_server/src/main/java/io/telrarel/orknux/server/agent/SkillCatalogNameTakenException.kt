package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A workspace already holds a catalog of this name.
 */
class SkillCatalogNameTakenException(val name: String) :
    RuntimeException("This workspace already has a skill catalog called $name"), Refusal {
    /**
     * The argument key matches the constructor property, holding the catalog name that clashed.
     */
    override val arguments = mapOf("name" to name)
}
