package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** A file as a write left it. */
@Serializable
data class WriteResult(
    val path: String,
    val size: Long,
    val etag: String,
)
