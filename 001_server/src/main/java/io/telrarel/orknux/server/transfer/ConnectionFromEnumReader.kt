/*
 * Resolves the node's text to the ConnectionType constant of exactly that name, otherwise passes
 * key and node to bad.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.connection.ConnectionType
import tools.jackson.databind.JsonNode

object ConnectionFromEnumReader : (JsonNode, String) -> Enum<*> {
    override fun invoke(n: JsonNode, k: String): Enum<*> =
        ConnectionType.values().firstOrNull { it.name == n.asString() } ?: bad(k, n)
}
