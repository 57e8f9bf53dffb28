package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** Putting a picture on a wireframe was refused, naming the reason. */
class WireframePictureRefusedException(val why: String) : RuntimeException(
        "The picture cannot be put on the wireframe: $why"), Refusal {
    /**
     * The reason is exposed as the refusal's argument.
     */
    override val arguments get() = mapOf("why" to why)
}
