/*
 * Reports that a node's notes are longer than a limit, carrying the node, the actual length and
 * the limit in both the message and the arguments.
 */
package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

class DiagramNotesTooLongException(val node: String, val length: Int, val most: Int) :
        RuntimeException("The notes on $node are $length characters, and a node's notes may be $most at most"),
        Refusal {
    override val arguments: Map<String, Any> get() = mapOf("node" to node, "length" to length, "most" to most)
}
