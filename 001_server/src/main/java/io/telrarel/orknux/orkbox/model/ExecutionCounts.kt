package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** How many commands of a session run now, and how many it ran in all. */
@Serializable
data class ExecutionCounts(
    val running: Int = 0,
    val total: Int = 0,
)
