/*
 * Maps a JSON node's text to the AuthType with that exact name, else calls bad.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.connection.AuthType
import tools.jackson.databind.JsonNode

internal val AuthTypeParser: (JsonNode, String) -> AuthType = { n, k ->
    AuthType.values().find { it.name == n.asString() } ?: bad(k, n)
}
