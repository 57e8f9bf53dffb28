package io.telrarel.orknux.server.issue

/**
 * Timestamps are already rendered as strings here.
 */
data class IssueLinkView(
    val id: Long,
    val url: String,
    val title: String?,
    val github: String?,
    val addedBy: String,
    val addedAt: String,
    /** You can take down only what you put up. */
    val mine: Boolean,
)
