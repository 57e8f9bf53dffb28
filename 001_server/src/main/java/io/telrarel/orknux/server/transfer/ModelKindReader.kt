/*
 * Finds the ModelKind whose name equals the node's text, case included, and sends unknown text to
 * bad.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.model.ModelKind
import tools.jackson.databind.JsonNode

object ModelKindReader : (JsonNode, String) -> Enum<*> {
    override fun invoke(n: JsonNode, k: String): Enum<*> =
        ModelKind.values().firstOrNull { it.name == n.asString() } ?: bad(k, n)
}
