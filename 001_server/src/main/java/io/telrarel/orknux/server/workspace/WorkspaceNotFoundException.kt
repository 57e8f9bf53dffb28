/*
 * Refusal for a workspace id that matches no workspace, reporting the id back.
 */
package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

class WorkspaceNotFoundException(val id: Long) :
    RuntimeException("No workspace with id $id"),
    Refusal {

    override val arguments get() = mapOf("id" to id)

}
