package io.telrarel.orknux.server.interaction

/** One item of a fill request, as the API shows it. */
data class InteractionItemView(
    val name: String,
    val kind: String?,
    val description: String?,
)
