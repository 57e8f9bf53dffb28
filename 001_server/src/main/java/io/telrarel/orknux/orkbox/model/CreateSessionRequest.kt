package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** What a new session is opened with. */
@Serializable
data class CreateSessionRequest(
    val runtime: String? = null,
    val image: String? = null,
    val env: Map<String, String> = emptyMap(),
    val network: String? = null,
    val caches: List<String> = emptyList(),
    val ttlSeconds: Long? = null,
    val idleTimeoutSeconds: Long? = null,
    val labels: Map<String, String> = emptyMap(),
    val source: Source? = null,
)
