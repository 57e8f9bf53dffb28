package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** A file or directory moved or renamed within a workspace. */
@Serializable
data class MoveRequest(
    val from: String,
    val to: String,
    val overwrite: Boolean = false,
)
