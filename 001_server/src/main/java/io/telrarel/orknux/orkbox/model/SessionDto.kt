package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** A session as the box reports it. */
@Serializable
data class SessionDto(
    val id: String,
    val status: String,
    val runtime: String? = null,
    val image: String? = null,
    val labels: Map<String, String> = emptyMap(),
    val createdAt: String,
    val lastActivityAt: String,
    val expiresAt: String? = null,
    val executions: ExecutionCounts = ExecutionCounts(),
    val workdir: String? = null,
    val network: String = "host",
    val idleTimeoutSeconds: Long = 0,
    val failure: String? = null,
)
