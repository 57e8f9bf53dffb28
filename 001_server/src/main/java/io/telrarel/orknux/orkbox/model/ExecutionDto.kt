package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** A command and what it has done so far. */
@Serializable
data class ExecutionDto(
    val id: String,
    val status: String,
    val exitCode: Int? = null,
    val signal: String? = null,
    val durationMs: Long? = null,
    val cwd: String,
    val stdout: String? = null,
    val stderr: String? = null,
    val stdoutBytes: Long = 0,
    val stderrBytes: Long = 0,
    val truncated: Boolean? = null,
)
