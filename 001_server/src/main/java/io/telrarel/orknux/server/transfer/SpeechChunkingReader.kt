/*
 * Returns the SpeechChunking constant whose name the node's text spells exactly, and passes any
 * other text to bad with key k.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.server.workspace.SpeechChunking
import tools.jackson.databind.JsonNode

object SpeechChunkingReader : (JsonNode, String) -> Enum<*> {
    override fun invoke(n: JsonNode, k: String): Enum<*> =
        SpeechChunking.values().firstOrNull { it.name == n.asString() } ?: bad(k, n)
}
