package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** A command to run in a session: a shell line or an argv. */
@Serializable
data class ExecuteRequest(
    val command: String? = null,
    val argv: List<String>? = null,
    val cwd: String? = null,
    val env: Map<String, String> = emptyMap(),
    val stdin: String? = null,
    val interactive: Boolean = false,
    val timeoutSeconds: Long = 300,
    val wait: Boolean = true,
    val waitSeconds: Long? = null,
    val maxOutputBytes: Int? = null,
)
