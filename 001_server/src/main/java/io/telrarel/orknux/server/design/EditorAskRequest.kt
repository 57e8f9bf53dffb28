package io.telrarel.orknux.server.design

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** The editor's question about a spreadsheet, a wireframe or a diagram: the model to answer with, and the conversation. */
data class EditorAskRequest @JsonCreator constructor(
    @param:JsonProperty("modelId") @field:JsonProperty("modelId") val modelId: Long,
    @param:JsonProperty("messages") @field:JsonProperty("messages") val messages: List<DocumentChatTurnInput>,
)
