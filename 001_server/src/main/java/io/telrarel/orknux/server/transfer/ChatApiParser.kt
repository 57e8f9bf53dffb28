/*
 * Maps a JSON node's text to the ChatApi with that exact name, else calls bad.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.model.ChatApi
import tools.jackson.databind.JsonNode

internal val ChatApiParser: (JsonNode, String) -> ChatApi = { n, k ->
    ChatApi.values().find { it.name == n.asString() } ?: bad(k, n)
}
