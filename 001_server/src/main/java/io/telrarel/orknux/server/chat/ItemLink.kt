package io.telrarel.orknux.server.chat

/**
 * A link to the page a tool's result points at, so the reply can carry it.
 */
data class ItemLink(
    /** Path and query of the page, relative to this installation's origin. */
    val url: String,
    /** What the page says it is called, when it says. */
    val name: String?,
)
