package io.telrarel.orknux.server.task

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A turn as the workflow learns it: whether to step again ([continue]), after how many seconds
 * (none: at once), and how long the next step may take.
 */
data class TaskTurnReport @JsonCreator constructor(
    @JsonProperty("continue") val `continue`: Boolean,
    @JsonProperty("afterSeconds") val afterSeconds: Long? = null,
    @JsonProperty("timeoutSeconds") val timeoutSeconds: Long? = null,
)
