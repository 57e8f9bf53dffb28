package io.telrarel.orknux.connector.connection

import io.telrarel.orknux.connector.security.SecretConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A workspace's own connection to an outside service, which its agents and tools reach it
 * through. One made from a default connection keeps its id in [connectionId] and takes the
 * address and secret it lacks from it. The secret is encrypted at rest.
 */
@Entity
@Table(name = "workspace_connection")
class WorkspaceConnection(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Column(nullable = false)
    var name: String,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    var type: ConnectionType,

    @Column(length = 1000)
    var url: String? = null,

    @Enumerated(EnumType.STRING)
    @Column(name = "auth_type", nullable = false, length = 32)
    var authType: AuthType = AuthType.NONE,

    @Convert(converter = SecretConverter::class)
    @Column(length = 4000)
    var secret: String? = null,

    @Column(name = "plugin_type")
    var pluginType: String? = null,

    @Column(length = 4000)
    var description: String? = null,

    /** The default connection this one was made from, if any. */
    @Column(name = "connection_id")
    var connectionId: Long? = null,

    /** Whether agents made in the workspace are given this connection. */
    @Column(name = "grant_new_agents", nullable = false)
    var grantNewAgents: Boolean = false,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
)
