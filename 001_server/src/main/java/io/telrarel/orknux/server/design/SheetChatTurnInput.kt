package io.telrarel.orknux.server.design

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** One turn of the conversation, as the person sent it. */
data class SheetChatTurnInput @JsonCreator constructor(
    @param:JsonProperty("role") @field:JsonProperty("role") val role: String,
    @param:JsonProperty("content") @field:JsonProperty("content") val content: String,
    @param:JsonProperty("attachmentIds") @field:JsonProperty("attachmentIds") val attachmentIds: List<Long>? = null,
)
