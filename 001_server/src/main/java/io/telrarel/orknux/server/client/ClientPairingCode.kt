package io.telrarel.orknux.server.client

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.OffsetDateTime

/**
 * A short-lived, single-use pairing code for a client. The user mints a code in Orknux and
 * enters it in the client.
 *
 * - **Only the hash is persisted**: [codeHash] is the lookup key. The plaintext is not stored.
 * - **[authorities]** is optional and may be `null`.
 * - **[username]** names who the code is bound to.
 */
@Entity
@Table(name = "client_pairing_code")
class ClientPairingCode(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false, length = 120) val username: String,
    @Column(name = "code_hash", nullable = false, length = 64) val codeHash: String,
    @Column(name = "expires_at", nullable = false) val expiresAt: OffsetDateTime,
    @Column(length = 4000) val authorities: String? = null,
)
