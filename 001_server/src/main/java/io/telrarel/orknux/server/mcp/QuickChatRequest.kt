package io.telrarel.orknux.server.mcp

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A quick-chat question: the whole conversation so far, the page the user is on, and
 * optionally [answeredBy].
 */
data class QuickChatRequest @JsonCreator constructor(
    @JsonProperty("messages") val messages: List<QuickChatMessage>,
    @JsonProperty("page") val page: PageContext?,
    @JsonProperty("answeredBy") val answeredBy: String? = null,
)
