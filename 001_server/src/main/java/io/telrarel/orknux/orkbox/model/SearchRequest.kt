package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** Text or a pattern looked for in the files under a path. */
@Serializable
data class SearchRequest(
    val pattern: String,
    val regex: Boolean = false,
    val path: String? = null,
    val glob: String? = null,
    val caseSensitive: Boolean = true,
    val contextLines: Int = 0,
    val maxResults: Int = 200,
)
