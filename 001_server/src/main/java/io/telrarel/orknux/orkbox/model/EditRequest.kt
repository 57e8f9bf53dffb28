package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** Edits to make to one text file, in order. */
@Serializable
data class EditRequest(
    val path: String,
    val edits: List<Edit>,
)
