package io.telrarel.orknux.server.transfer

import tools.jackson.databind.JsonNode

/**
 * Reads by exact name match, and any unmatched text goes to bad with the key.
 */
object ChoiceOrNullEnumReader : (JsonNode, String) -> Enum<*>? {
    // No constants to match against, so every value is reported as bad.
    override fun invoke(n: JsonNode, k: String): Enum<*>? =
        emptyArray<Enum<*>>().firstOrNull { it.name == n.asString() } ?: bad(k, n)
}
