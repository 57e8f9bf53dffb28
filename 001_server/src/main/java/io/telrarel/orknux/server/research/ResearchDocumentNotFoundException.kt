/*
 * Refusal raised when no readable document has the given id in the workspace; it exposes the id as
 * its only argument.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

class ResearchDocumentNotFoundException(val id: Long) :
    RuntimeException("No readable document with id $id in this workspace"),
    Refusal {
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}
