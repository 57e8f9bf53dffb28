/*
 * Jackson builds one chat turn from JSON through the annotated constructor, reading role and
 * content; attachmentIds may be missing and then stays null.
 */
package io.telrarel.orknux.server.diagram

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class DiagramChatTurnInput @JsonCreator constructor(
    @JsonProperty("role") val role: String,
    @JsonProperty("content") val content: String,
    @JsonProperty("attachmentIds") val attachmentIds: List<Long>? = null,
)
