package io.telrarel.orknux.server.security

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * What the login screen shows for one method. [authorizeUrl] is where the button
 * navigates; null marks the form-posted methods that render as the username/password
 * form instead. [notice] explains a configured method that is not live.
 */
data class AuthMethodView @JsonCreator constructor(
    @JsonProperty("method") val method: String,
    @JsonProperty("displayName") val displayName: String,
    @JsonProperty("authorizeUrl") val authorizeUrl: String?,
    @JsonProperty("notice") val notice: String? = null,
)
