package io.telrarel.orknux.server.security

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

// The properties are named explicitly for Jackson.
data class LoginRequest
/**
 * The explicit creator lets Jackson bind through the constructor by the given names.
 */
@JsonCreator constructor(
    @JsonProperty("username") val username: String,
    @JsonProperty("password") val password: String,
)
