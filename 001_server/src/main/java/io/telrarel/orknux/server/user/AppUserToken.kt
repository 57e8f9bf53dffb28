package io.telrarel.orknux.server.user

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * An access token a person made, which signs in as them without a session. Only its hash is kept;
 * [tools] and [workspaces] are JSON arrays narrowing what it reaches, null for no narrowing.
 */
@Entity
@Table(name = "app_user_token")
class AppUserToken(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "user_id", nullable = false)
    val userId: Long,
    @Column(nullable = false, length = 200)
    val name: String,
    @Column(name = "token_hash", nullable = false, unique = true, length = 64)
    val tokenHash: String,
    @Column(name = "read_only", nullable = false)
    val readOnly: Boolean = false,
    @Column(length = 4000)
    val tools: String? = null,
    @Column(length = 4000)
    val workspaces: String? = null,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_used_at")
    var lastUsedAt: OffsetDateTime? = null,
)
