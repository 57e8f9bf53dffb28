package io.telrarel.orknux.server.design

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** The conversation for the document assistant to continue, latest turn last. */
data class DocumentAskRequest @JsonCreator constructor(
    /** The served model to answer with. */
    @param:JsonProperty("modelId") @field:JsonProperty("modelId") val modelId: Long,

    /** The conversation so far. */
    @param:JsonProperty("messages") @field:JsonProperty("messages") val messages: List<DocumentChatTurnInput>,

    /** Null or false runs the read-write assistant; true runs it read-only. */
    @param:JsonProperty("readOnly") @field:JsonProperty("readOnly") val readOnly: Boolean? = null,
)
