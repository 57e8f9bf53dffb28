/*
 * Puts the constant's name under k, which is the text ConnectionFromEnumReader matches against.
 */
package io.telrarel.orknux.server.transfer

import tools.jackson.databind.node.ObjectNode

object ConnectionFromEnumWriter : (ObjectNode, String, Enum<*>) -> Unit {
    override fun invoke(n: ObjectNode, k: String, v: Enum<*>) {
        n.put(k, v.name)
    }
}
