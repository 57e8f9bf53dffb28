package io.telrarel.orknux.server.action

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One turn of a function chat. `attachmentIds` lists the attachments the turn refers to.
 */
data class FunctionChatTurnInput @JsonCreator constructor(
    @JsonProperty("role") val role: String,
    @JsonProperty("content") val content: String,
    @JsonProperty("attachmentIds") val attachmentIds: List<Long>? = null,
)
