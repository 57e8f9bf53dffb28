package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** New limits for a session; a null one stays as it is. */
@Serializable
data class UpdateSessionRequest(
    val ttlSeconds: Long? = null,
    val idleTimeoutSeconds: Long? = null,
)
