/*
 * Carries a signed-in user's name, roles and display preferences as an immutable value that
 * Jackson can write to JSON and rebuild through the annotated primary constructor, with each
 * property bound to a JSON field of the same name. The secondary constructor derives a user from a
 * Spring Security Authentication and leaves every other setting at its default.
 */
package io.telrarel.orknux.server.security

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import org.springframework.security.core.Authentication
import org.springframework.security.ldap.userdetails.InetOrgPerson

/**
 * Roles keep only authorities that start with ROLE_ and drop null ones, so ROLE_USER and
 * SCOPE_read yield just ROLE_USER.
 */
data class SessionUser @JsonCreator constructor(
    @JsonProperty("username")
    val username: String,
    @JsonProperty("roles")
    val roles: List<String>,
    @JsonProperty("admin")
    val admin: Boolean = false,
    @JsonProperty("email")
    val email: String? = null,
    @JsonProperty("emailNotifications")
    val emailNotifications: Boolean = true,
    @JsonProperty("language")
    val language: String? = null,
    @JsonProperty("chatCostShown")
    val chatCostShown: Boolean = true,
    @JsonProperty("chatAvatarShown")
    val chatAvatarShown: Boolean = true,
    @JsonProperty("chatSpeedShown")
    val chatSpeedShown: Boolean = true,
    @JsonProperty("timeZone")
    val timeZone: String? = null,
    @JsonProperty("tokensAllowed")
    val tokensAllowed: Boolean = false,
    @JsonProperty("displayName")
    val displayName: String? = null,
) {
    // Builds the user from an authenticated principal; the e-mail is only taken from LDAP persons.
    @Suppress("UNUSED")
    constructor(authentication: Authentication) : this(
        username = authentication.name,
        roles = authentication.authorities.mapNotNull { it.authority }.filter { it.startsWith("ROLE_") },
        email = (authentication.principal as? InetOrgPerson)?.mail?.takeIf { it.isNotBlank() },
    )
}
