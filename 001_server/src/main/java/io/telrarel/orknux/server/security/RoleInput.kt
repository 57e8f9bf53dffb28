package io.telrarel.orknux.server.security

/** A role as an administrator writes it; left-out lists leave what the role has. */
data class RoleInput(
    val name: String,
    val description: String? = null,
    val scopes: List<RoleScope>? = null,
    val matches: List<String>? = null,
)
