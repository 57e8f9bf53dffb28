package io.telrarel.orknux.server.security

/**
 * Settings for signing in with GitHub: the OAuth client, the organisation and logins that may sign
 * in, the administrators, the name shown for the login, and the requested scopes.
 */
data class GithubProperties(
    val clientId: String = "",
    val clientSecret: String = "",
    val organisation: String = "",
    val allowedLogins: List<String> = emptyList(),
    val administrators: List<String> = emptyList(),
    val displayName: String = "GitHub",
    val scopes: List<String> = listOf("read:user", "read:org"),
)
