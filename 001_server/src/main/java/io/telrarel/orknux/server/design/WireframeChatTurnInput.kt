/*
 * Carries one chat turn from the Design editor as JSON: role, content, and optional attachmentIds.
 */
package io.telrarel.orknux.server.design

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * attachmentIds is null when the JSON omits it.
 */
data class WireframeChatTurnInput @JsonCreator constructor(
    @param:JsonProperty("role") @field:JsonProperty("role") val role: String,
    @param:JsonProperty("content") @field:JsonProperty("content") val content: String,
    @param:JsonProperty("attachmentIds") @field:JsonProperty("attachmentIds") val attachmentIds: List<Long>? = null,
)
