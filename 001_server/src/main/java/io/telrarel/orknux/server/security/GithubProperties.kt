package io.telrarel.orknux.server.security

/**
 * Settings for signing in with GitHub: the OAuth client, the organisation and logins that may sign
 * in, the administrators, the name shown for the login, the requested scopes, and where GitHub is
 * (github.com, or a GitHub Enterprise Server, whose API is under `/api/v3`).
 */
data class GithubProperties(
    val clientId: String = "",
    val clientSecret: String = "",
    val organisation: String = "",
    val allowedLogins: List<String> = emptyList(),
    val administrators: List<String> = emptyList(),
    val displayName: String = "GitHub",
    val scopes: List<String> = listOf("read:user", "read:org"),
    val url: String = "https://github.com",
) {
    /** Where GitHub's REST API answers for [url]. */
    val apiUrl: String
        get() = url.trimEnd('/').let { if (it.equals("https://github.com", ignoreCase = true)) "https://api.github.com" else "$it/api/v3" }
}
