package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

/** A variable catalog needs a name of at most [limit] characters. */
class VariableCatalogNameInvalidException(val name: String, val limit: Int) :
    RuntimeException("\"$name\" cannot be a variable catalog name: it needs one, of at most $limit characters"), Refusal {
    /**
     * The limit travels with the refusal so its message can say how long a name may be.
     */
    override val arguments = mapOf("name" to name, "limit" to limit)
}
