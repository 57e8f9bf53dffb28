/*
 * Maps a JSON node's text to the AuthType constant with that exact, case-sensitive name, otherwise
 * calls bad.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.connection.AuthType
import tools.jackson.databind.JsonNode

object AuthTypeReader : (JsonNode, String) -> Enum<*> {
    override fun invoke(n: JsonNode, k: String): Enum<*> =
        AuthType.values().firstOrNull { it.name == n.asString() } ?: bad(k, n)
}
