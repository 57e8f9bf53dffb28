package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** A git repository cloned into a new session's workspace. */
@Serializable
data class GitSource(
    val url: String,
    val ref: String? = null,
    val depth: Int? = null,
)
