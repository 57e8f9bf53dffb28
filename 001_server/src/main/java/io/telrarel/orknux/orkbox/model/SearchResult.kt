package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** What a search found. */
@Serializable
data class SearchResult(
    val matches: List<SearchMatch>,
    val truncated: Boolean = false,
)
