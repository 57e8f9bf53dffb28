package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** A port of a session, published on the box's machine. */
@Serializable
data class PublishedPort(
    val container: Int,
    val host: String,
    val hostPort: Int,
)
