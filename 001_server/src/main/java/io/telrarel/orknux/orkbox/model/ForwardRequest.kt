package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** A port to publish. */
@Serializable
data class ForwardRequest(
    val port: Int,
)
