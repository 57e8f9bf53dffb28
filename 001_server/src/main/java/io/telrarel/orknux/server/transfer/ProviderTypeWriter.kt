/*
 * Writes the constant's name under k, replacing any value the node already held there.
 */
package io.telrarel.orknux.server.transfer

import tools.jackson.databind.node.ObjectNode

object ProviderTypeWriter : (ObjectNode, String, Enum<*>) -> Unit {
    override fun invoke(n: ObjectNode, k: String, v: Enum<*>) {
        n.put(k, v.name)
    }
}
