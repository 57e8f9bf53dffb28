package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** A document outgrows the [most] characters a document may hold. */
class DocumentTooLargeException(val characters: Int, val most: Int) :
    RuntimeException("A document holds at most $most characters, and this one would hold $characters"), Refusal {
    /**
     * Characters is the size the document would reach after the change, so it exceeds most
     * whenever this is thrown.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("characters" to characters, "most" to most)
}
