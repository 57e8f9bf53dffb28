package io.telrarel.orknux.server.client

/** What a person sees of a paired client; never the credential itself. */
data class ClientCredentialView(
    val id: Long,
    val name: String,
    val client: String,
    val createdAt: String,
    val lastUsedAt: String?,
)
