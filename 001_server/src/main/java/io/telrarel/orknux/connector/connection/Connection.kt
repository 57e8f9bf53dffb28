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
 * A default connection: one an administrator keeps for the whole installation, which workspaces
 * receive as their own connection inheriting from it. Its secret is encrypted at rest.
 */
@Entity
@Table(name = "connection")
class Connection(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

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

    /** `plugin/type` for a [ConnectionType.PLUGIN] connection. */
    @Column(name = "plugin_type")
    var pluginType: String? = null,

    @Column(length = 4000)
    var description: String? = null,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
)
