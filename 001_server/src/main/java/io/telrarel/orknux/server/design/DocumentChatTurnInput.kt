package io.telrarel.orknux.server.design

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** A conversation turn. */
data class DocumentChatTurnInput @JsonCreator constructor(
    @param:JsonProperty("role") @field:JsonProperty("role") val role: String,
    @param:JsonProperty("content") @field:JsonProperty("content") val content: String,

    /** Attachment ids bound to this turn. */
    @param:JsonProperty("attachmentIds") @field:JsonProperty("attachmentIds") val attachmentIds: List<Long>? = null,
)
