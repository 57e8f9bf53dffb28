package io.telrarel.orknux.connector.model

import tools.jackson.databind.node.ObjectNode

/** What a model made of a decision's questions. */
sealed class Decision {
    /** The answers by question key, each an object (`noul`, `choice`, `text` or `number`, and `confidence`), and the model's notes. */
    data class Answered(val answers: ObjectNode, val notes: List<String> = emptyList()) : Decision()

    /** No answers; a [permanent] failure is not worth asking again. */
    data class Failed(val reason: String, val permanent: Boolean = false) : Decision()
}
