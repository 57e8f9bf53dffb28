package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Thrown when a sheet is asked to be exported in a format other than xlsx or csv.
 */
class SheetFormatUnknownException(val asked: String) :
    RuntimeException("A sheet is exported as xlsx or csv, not $asked"), Refusal {
    /**
     * Only the rejected format is passed along, for the refusal to quote.
     */
    override val arguments: Map<String, String> get() = mapOf("asked" to asked)
}
