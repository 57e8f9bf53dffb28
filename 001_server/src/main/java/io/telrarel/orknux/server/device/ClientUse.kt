package io.telrarel.orknux.server.device

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One client seen in use by a user, identified by owner, kind and name, with when it was first and last seen.
 */
@Entity
@Table(name = "client_use")
class ClientUse(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false, length = 120) val username: String,
    /** DeviceKind name of the client. */
    @Column(nullable = false, length = 16) val kind: String,
    @Column(length = 64) var client: String? = null,
    /** The name identifying this client for its owner and kind. */
    @Column(nullable = false, length = 200) val name: String,
    /** The client's reported version, when known. */
    @Column(length = 64) var version: String? = null,
    /** The computer behind the client, when known. */
    @Column(length = 120) var computer: String? = null,
    @Column(name = "first_seen", nullable = false) val firstSeen: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_seen", nullable = false) var lastSeen: OffsetDateTime = OffsetDateTime.now(),
)
