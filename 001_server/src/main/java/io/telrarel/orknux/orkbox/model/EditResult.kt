package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** A file as its edits left it. */
@Serializable
data class EditResult(
    val path: String,
    val size: Long,
    val etag: String,
    val replacements: Int,
)
