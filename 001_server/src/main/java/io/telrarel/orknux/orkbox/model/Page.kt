package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** One page of a listing, and where the next one starts. */
@Serializable
data class Page<T>(
    val items: List<T>,
    val nextCursor: String? = null,
)
