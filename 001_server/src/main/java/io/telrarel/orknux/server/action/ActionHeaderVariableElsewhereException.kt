package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A header points at a variable that belongs to another workspace.
 */
class ActionHeaderVariableElsewhereException(val name: String) :
    RuntimeException("That variable belongs to another workspace, so the header \"$name\" cannot read it."),
    Refusal {

    /**
     * The only argument is the header name, keyed "name", rebuilt on each read.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}
