package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** The function to import does not exist. */
class ImportNotFoundException(val id: Long) :
    RuntimeException("There is no function $id to import"), Refusal {
    /**
     * Unlike the other refusals this carries the id, since no function was found to name.
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}
