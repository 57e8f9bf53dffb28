/*
 * Maps a JSON node's text to the EditMask with that exact name, else calls bad.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.model.EditMask
import tools.jackson.databind.JsonNode

internal val EditMaskParser: (JsonNode, String) -> EditMask = { n, k ->
    EditMask.values().find { it.name == n.asString() } ?: bad(k, n)
}
