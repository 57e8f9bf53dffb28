/*
 * Picks the ResetInterval constant whose name equals the node's text, and a case difference or an
 * unknown name goes to bad.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.model.ResetInterval
import tools.jackson.databind.JsonNode

object ResetIntervalReader : (JsonNode, String) -> Enum<*> {
    override fun invoke(n: JsonNode, k: String): Enum<*> =
        ResetInterval.values().firstOrNull { it.name == n.asString() } ?: bad(k, n)
}
