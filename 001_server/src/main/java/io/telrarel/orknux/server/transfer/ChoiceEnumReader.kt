package io.telrarel.orknux.server.transfer

import tools.jackson.databind.JsonNode

/**
 * Returns the constant whose name equals the node's text, else calls bad.
 */
object ChoiceEnumReader : (JsonNode, String) -> Enum<*> {
    // No constants to match against, so every value is reported as bad.
    override fun invoke(n: JsonNode, k: String): Enum<*> =
        emptyArray<Enum<*>>().firstOrNull { it.name == n.asString() } ?: bad(k, n)
}
