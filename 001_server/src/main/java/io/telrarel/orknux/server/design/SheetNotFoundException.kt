package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * No sheet with the id asked for exists.
 */
class SheetNotFoundException(
    val id: Long
) : RuntimeException("No sheet with id $id"), Refusal {
    /**
     * The id is passed on as a number, keyed "id", with the refusal.
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}
