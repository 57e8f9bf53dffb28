package io.telrarel.orknux.server.user

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** The reply to a password reset request. */
data class ResetAnswer @JsonCreator constructor(
    @param:JsonProperty("message") @field:JsonProperty("message") val message: String,
)
