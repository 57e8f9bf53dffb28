package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** A wireframe document that cannot be saved, with the reason passed on as an argument. */
class WireframeDocumentInvalidException(val why: String) :
    RuntimeException("The wireframe cannot be saved: $why"), Refusal {
    /**
     * The reason is passed on alone, without the message prefix.
     */
    override val arguments: Map<String, String>
        get() = mapOf("why" to why)
}
