package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** Refusal for a grammar-check text longer than [most] characters. */
class GrammarTextTooLongException(
    val characters: Int,
    val most: Int,
) : RuntimeException("A grammar check takes at most $most characters, and this text is $characters"),
    Refusal {
    /**
     * Keys match the message's placeholders, so a refusal for 12000 characters against 10000
     * reports both numbers by name.
     */
    override val arguments: Map<String, Int> get() = mapOf("characters" to characters, "most" to most)
}
