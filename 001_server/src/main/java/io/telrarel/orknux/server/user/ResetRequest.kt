/*
 * Reset request body; Jackson builds it from the JSON field "email".
 */
package io.telrarel.orknux.server.user

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class ResetRequest @JsonCreator constructor(@JsonProperty("email") val email: String)
