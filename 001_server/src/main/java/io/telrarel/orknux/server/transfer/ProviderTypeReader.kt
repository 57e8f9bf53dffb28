/*
 * Looks up the ProviderType named exactly by the node's text and hands a miss to bad.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.model.ProviderType
import tools.jackson.databind.JsonNode

object ProviderTypeReader : (JsonNode, String) -> Enum<*> {
    override fun invoke(n: JsonNode, k: String): Enum<*> =
        ProviderType.values().firstOrNull { it.name == n.asString() } ?: bad(k, n)
}
