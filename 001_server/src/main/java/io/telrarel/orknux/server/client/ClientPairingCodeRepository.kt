package io.telrarel.orknux.server.client

import java.time.OffsetDateTime

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Spring Data derives both queries from the method names. The delete runs as a bulk removal by
 * expiry, so callers must supply a transaction.
 */
interface ClientPairingCodeRepository : JpaRepository<ClientPairingCode, Long> {

    /** Match a submitted code by its hash (plaintext is never stored). */
    fun findByCodeHash(codeHash: String): ClientPairingCode?

    /** Delete codes that expired before [at]. */
    fun deleteByExpiresAtBefore(at: OffsetDateTime)
}
