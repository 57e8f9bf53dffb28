package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** The chosen export format is not one a document can be exported as. */
class DocumentFormatUnknownException(val format: String) :
    RuntimeException("A document is exported as pdf, html, md, odt or ods, not $format"), Refusal {

    /**
     * These arguments carry the rejected format alongside the message, keyed as "format".
     */
    override val arguments: Map<String, String> get() = mapOf("format" to format)
}
