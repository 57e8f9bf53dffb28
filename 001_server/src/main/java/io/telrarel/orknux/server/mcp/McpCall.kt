package io.telrarel.orknux.server.mcp

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One MCP request: what was asked, in which session and workspace, and how it
 * ended. No result payload is stored.
 */
@Entity
@Table(name = "mcp_call")
class McpCall(

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long = 0,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long = 0,

    @Column(nullable = false, length = 100)
    val method: String = "",

    @Column(length = 255)
    val tool: String? = null,

    @Column(length = 1000)
    val arguments: String? = null,

    @Column(nullable = false)
    val failed: Boolean = false,

    @Column(length = 500)
    val error: String? = null,

    @Column(name = "duration_ms", nullable = false)
    val durationMs: Long = 0,

    @Column(nullable = false)
    val at: OffsetDateTime = OffsetDateTime.now(),
)
