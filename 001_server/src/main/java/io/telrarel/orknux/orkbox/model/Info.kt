package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** What a box says about itself: its version, runtimes and limits. */
@Serializable
data class Info(
    val name: String,
    val version: String,
    val defaultRuntime: String,
    val runtimes: List<RuntimeInfo>,
    val defaultTtlSeconds: Long,
    val maxTtlSeconds: Long,
    val defaultIdleTimeoutSeconds: Long,
    val maxSessions: Int,
)
