/*
 * Writes the enum constant's name as a string under key k.
 */
package io.telrarel.orknux.server.transfer

import tools.jackson.databind.node.ObjectNode

object ChoiceEnumWriter : (ObjectNode, String, Enum<*>) -> Unit {
    override fun invoke(n: ObjectNode, k: String, v: Enum<*>) {
        n.put(k, v.name)
    }
}
