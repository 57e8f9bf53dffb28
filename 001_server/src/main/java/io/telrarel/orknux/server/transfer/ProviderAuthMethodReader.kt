/*
 * Returns the ProviderAuthMethod whose name equals the node's text exactly, otherwise key and node
 * go to bad.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.model.ProviderAuthMethod
import tools.jackson.databind.JsonNode

object ProviderAuthMethodReader : (JsonNode, String) -> Enum<*> {
    override fun invoke(n: JsonNode, k: String): Enum<*> =
        ProviderAuthMethod.values().firstOrNull { it.name == n.asString() } ?: bad(k, n)
}
