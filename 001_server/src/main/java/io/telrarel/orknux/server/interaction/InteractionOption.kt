package io.telrarel.orknux.server.interaction

/**
 * One choice a request offers; [id] is what an answer names.
 */
data class InteractionOption(
    val id: String,
    val label: String,
    val style: String? = null,
    val description: String? = null
)
