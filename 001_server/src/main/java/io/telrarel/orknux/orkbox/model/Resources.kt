package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** CPUs and memory a runtime gives a session. */
@Serializable
data class Resources(
    val cpus: Double? = null,
    val memoryMb: Long? = null,
)
