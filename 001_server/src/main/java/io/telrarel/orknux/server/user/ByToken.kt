package io.telrarel.orknux.server.user

/**
 * Set as the details of an authentication made from an access token: which token, and the
 * workspaces it is limited to (null for every workspace its owner sees).
 */
data class ByToken(
    val tokenId: Long,
    val workspaces: Set<Long>? = null,
)
