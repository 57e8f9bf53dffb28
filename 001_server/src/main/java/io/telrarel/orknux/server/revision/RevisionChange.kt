package io.telrarel.orknux.server.revision

/**
 * A single structured change between two document versions.
 */
data class RevisionChange(
    val field: String,
    val before: String? = null,
    val after: String? = null,
    val added: List<String> = emptyList(),
    val removed: List<String> = emptyList(),
)
