package io.telrarel.orknux.server.library

import io.telrarel.orknux.server.graphql.Refusal

/** No library of the workspace has the id given. */
class ScriptLibraryNotFoundException(val id: Long) : RuntimeException("There is no script library $id"), Refusal {
    /**
     * These are the values the error reports alongside its message.
     */
    override val arguments: Map<String, Any?>
        get() = mapOf("id" to id)
}
