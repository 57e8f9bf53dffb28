package io.telrarel.orknux.server.manual

/**
 * One piece of text the reader can land on.
 */
data class ManualSection(
    val id: String,
    val chapter: String,
    val title: String,
    val text: String,
    val subheadings: List<String>,
)
