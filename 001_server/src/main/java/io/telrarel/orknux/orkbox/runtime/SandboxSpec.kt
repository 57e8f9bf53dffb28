package io.telrarel.orknux.orkbox.runtime

/** What a session asks of its sandbox. */
data class SandboxSpec(
    val sessionId: String,
    val image: String?,
    val env: Map<String, String>,
    val network: String,
    val labels: Map<String, String>,
)
