package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** What a new session's workspace starts from. */
@Serializable
data class Source(
    val git: GitSource? = null,
)
