package io.telrarel.orknux.server.revision

/**
 * Full content of a revision and its language.
 */
data class RevisionContent(
    val text: String?,
    val language: String,
)
