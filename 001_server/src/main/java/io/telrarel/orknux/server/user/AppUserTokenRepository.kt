package io.telrarel.orknux.server.user

import org.springframework.data.jpa.repository.JpaRepository

/** Access tokens, found by the hash of the secret presented. */
interface AppUserTokenRepository : JpaRepository<AppUserToken, Long> {

    /**
     * The hash column is unique, so a presented secret matches one token at most.
     */
    fun findByTokenHash(tokenHash: String): AppUserToken?

    fun findByUserIdOrderByCreatedAtDesc(userId: Long): List<AppUserToken>

    fun deleteByUserId(userId: Long)
}
