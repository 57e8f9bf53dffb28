package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** A name, passed where the size of the sheet a book prints on is asked for, names no known page size. */
class DocumentPageSizeInvalidException(val asked: String) : RuntimeException(
    "A page is A3, A4, A5, LETTER or LEGAL, not $asked",
), Refusal {
    /**
     * The refused name goes back to the caller under the key "asked".
     */
    override val arguments: Map<String, String>
        get() = mapOf("asked" to asked)
}
