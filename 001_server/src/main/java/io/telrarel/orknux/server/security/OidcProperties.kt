package io.telrarel.orknux.server.security

/**
 * Generic, provider-agnostic OpenID Connect settings.
 */
data class OidcProperties(
    /** Claim listing the user's roles (for example `"groups"`). */
    val rolesClaim: String = "groups",
    /** Claim used as the short username (for example `"preferred_username"`). */
    val usernameClaim: String = "preferred_username",
    /** Label shown on the login-page button (for example `"single sign-on"`). */
    val displayName: String = "single sign-on",
    val issuer: String = "",
    val clientId: String = "",
    val clientSecret: String = "",
    /** Acceptable JWT `aud` values. */
    val audiences: List<String> = emptyList(),
    /** OAuth scopes requested. */
    val scopes: List<String> = listOf("openid", "profile", "email", "groups"),
)
