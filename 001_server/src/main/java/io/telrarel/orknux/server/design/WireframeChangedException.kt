package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The wireframe has been changed since the editor opened it, so the editor is told to
 * open it again before saving.
 */
class WireframeChangedException(val name: String) :
    RuntimeException(
        "Wireframe $name was changed since it was opened; open it again before saving",
    ),
    Refusal {

    /**
     * The refusal carries the wireframe's name so the message can be filled in for the editor.
     */
    override val arguments = mapOf("name" to name)
}
