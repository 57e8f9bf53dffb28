/*
 * Writes the enum's name under key k, and a null enum puts a JSON null there.
 */
package io.telrarel.orknux.server.transfer

import tools.jackson.databind.node.ObjectNode

object ChoiceOrNullEnumWriter : (ObjectNode, String, Enum<*>?) -> Unit {
    override fun invoke(n: ObjectNode, k: String, v: Enum<*>?) {
        n.put(k, v?.name)
    }
}
