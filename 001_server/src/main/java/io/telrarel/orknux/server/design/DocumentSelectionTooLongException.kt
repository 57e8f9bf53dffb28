package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** A document selection sent to the model holds more than [most] characters. */
class DocumentSelectionTooLongException(val characters: Int, val most: Int) :
    RuntimeException("A selection sent to the model holds at most $most characters, and this one holds $characters"),
    Refusal {
    /**
     * The keys here must match the placeholders a client fills the refusal message from, so
     * renaming one breaks that message.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("characters" to characters, "most" to most)
}
