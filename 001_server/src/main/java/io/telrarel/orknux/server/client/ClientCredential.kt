package io.telrarel.orknux.server.client

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A credential one of a person's clients presents to the server.
 * Only its hash is stored; any number of clients can belong to the
 * same person, each with its own row.
 */
@Entity
@Table(name = "client_credential")
class ClientCredential(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    /** Whose client this is. */
    @Column(nullable = false, length = 120) val username: String,
    /** The name the user gave it, so they can tell their computers apart. */
    @Column(nullable = false, length = 200) val name: String,
    /** The kind of client. */
    @Column(nullable = false, length = 40) val client: String,
    /** Hash of the credential; the credential itself is not stored. */
    @Column(name = "credential_hash", nullable = false, length = 64) val credentialHash: String,
    /** When it was paired. */
    @Column(name = "created_at", nullable = false) val createdAt: OffsetDateTime = OffsetDateTime.now(),
    /** When it last called. Null until it has. */
    @Column(name = "last_used_at") var lastUsedAt: OffsetDateTime? = null,
    /** The roles on it, if any. */
    @Column(length = 4_000) val authorities: String? = null,
)
