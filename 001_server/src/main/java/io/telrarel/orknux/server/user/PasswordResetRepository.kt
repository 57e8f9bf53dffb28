package io.telrarel.orknux.server.user

import java.time.OffsetDateTime
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

/** Repository for the short-lived tokens that authorise changing a forgotten password. */
interface PasswordResetRepository : JpaRepository<PasswordReset, Long> {

    /**
     * Lookup goes by the token's hash, so the caller must hash the token the same way before
     * searching.
     */
    fun findByTokenHash(tokenHash: String): PasswordReset?

    fun findByUserId(userId: Long): List<PasswordReset>

    /**
     * Derived deletes need a running transaction, so the caller must provide one.
     */
    fun deleteByUserId(userId: Long)

    /**
     * Marks a reset as spent. The updated row count tells the caller who won: a second completion
     * arriving a moment later changes nothing, because a token already spent is excluded.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update PasswordReset r set r.usedAt = :at where r.id = :id and r.usedAt is null")
    fun spend(@Param("id") id: Long, @Param("at") at: OffsetDateTime): Int
}
