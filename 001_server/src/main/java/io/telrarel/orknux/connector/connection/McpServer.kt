package io.telrarel.orknux.connector.connection

import io.telrarel.orknux.connector.security.SecretConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * An outside MCP server a workspace's agents may be given, reached over streamable HTTP at
 * [address], with [secret] (encrypted at rest) sent as a bearer token. The last check's verdict
 * is kept so it can be reported without calling the server again.
 */
@Entity
@Table(name = "mcp_server")
class McpServer(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Column(nullable = false)
    var name: String,

    @Column(length = 4000)
    var description: String? = null,

    @Column(nullable = false, length = 1000)
    var address: String,

    @Convert(converter = SecretConverter::class)
    @Column(length = 4000)
    var secret: String? = null,

    @Column(name = "secret_variable_id")
    var secretVariableId: Long? = null,

    /** Null until the first check. */
    var reachable: Boolean? = null,

    @Column(name = "last_checked_at")
    var lastCheckedAt: OffsetDateTime? = null,

    @Column(name = "check_detail", length = 4000)
    var checkDetail: String? = null,

    @Column(name = "tool_count")
    var toolCount: Int? = null,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
)
