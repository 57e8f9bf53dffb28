package io.telrarel.orknux.server.mcp

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** The page being viewed, given by its label and path. */
data class PageContext @JsonCreator constructor(
    @param:JsonProperty("label") @field:JsonProperty("label") val label: String?,
    @param:JsonProperty("path") @field:JsonProperty("path") val path: String?,
)
