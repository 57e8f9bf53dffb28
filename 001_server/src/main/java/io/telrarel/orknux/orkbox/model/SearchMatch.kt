package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** One line that matched, with the lines around it. */
@Serializable
data class SearchMatch(
    val path: String,
    val line: Int,
    val column: Int,
    val text: String,
    val before: List<String> = emptyList(),
    val after: List<String> = emptyList(),
)
