package io.telrarel.orknux.server.interaction

/** One thing a fill request asks for. */
data class InteractionItem(
    /** The item's name. */
    val name: String,

    /** What the payload is, in words. */
    val kind: String? = null,

    /** What is being asked. */
    val description: String? = null,
)
