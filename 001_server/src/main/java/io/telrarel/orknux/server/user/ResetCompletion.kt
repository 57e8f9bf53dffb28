package io.telrarel.orknux.server.user

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** The emailed token and the new password that complete a reset. */
data class ResetCompletion @JsonCreator constructor(
    @param:JsonProperty("token") @field:JsonProperty("token") val token: String,
    @param:JsonProperty("password") @field:JsonProperty("password") val password: String,
) {
    // Keeps the token and password out of anything that prints this object.
    override fun toString() = "ResetCompletion(token=***, password=***)"
}
