package io.telrarel.orknux.server.mcp

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A client session against the /mcp endpoint of a workspace. Individual calls live in [McpCall].
 */
@Entity
@Table(name = "mcp_client_session")
class McpClientSession(
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        val id: Long? = null,

        @Column(name = "workspace_id", nullable = false)
        val workspaceId: Long = 0,

        @Column(name = "session_key", nullable = false, length = 64)
        val sessionKey: String = "",

        @Column(nullable = false, length = 255)
        val username: String = "",

        @Column(name = "token_id")
        val tokenId: Long? = null,

        @Column(name = "token_name", length = 255)
        val tokenName: String? = null,

        @Column(name = "client_name", length = 255)
        var clientName: String? = null,

        @Column(name = "client_version", length = 100)
        var clientVersion: String? = null,

        @Column(name = "user_agent", length = 500)
        val userAgent: String? = null,

        @Column(name = "ip_address", nullable = false, length = 64)
        val ipAddress: String = "",

        /** TCP peer address, kept beside [ipAddress]. */
        @Column(name = "peer_address", length = 64)
        val peerAddress: String? = null,

        /** The host the client runs on; null until known. */
        @Column(length = 255)
        var hostname: String? = null,

        @Column(name = "started_at", nullable = false)
        val startedAt: OffsetDateTime = OffsetDateTime.now(),

        @Column(name = "last_seen_at", nullable = false)
        var lastSeenAt: OffsetDateTime = OffsetDateTime.now(),

        @Column(name = "ended_at")
        var endedAt: OffsetDateTime? = null,

        /** Number of calls made in this session. */
        @Column(nullable = false)
        var calls: Int = 0,
)
