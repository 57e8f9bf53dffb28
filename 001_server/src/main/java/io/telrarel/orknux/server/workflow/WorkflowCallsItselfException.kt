/*
 * An unchecked error refusing a node that runs its own workflow, exposing the node under key node.
 */
package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

class WorkflowCallsItselfException(val node: String) :
    RuntimeException("$node runs the workflow it is in; a workflow cannot call itself"), Refusal {
    override val arguments: Map<String, String>
        get() = mapOf("node" to node)
}
