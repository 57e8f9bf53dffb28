package io.telrarel.orknux.server.variable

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
 * A named value of a workspace, filed in a [VariableCatalog]: a plain value agents and functions
 * read, or a secret (a key, a password) handed to code and boxes but never shown. Every value is
 * encrypted at rest.
 */
@Entity
@Table(name = "workspace_variable")
class WorkspaceVariable(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(name = "catalog_id", nullable = false)
    var catalogId: Long,
    @Column(nullable = false, length = 120)
    var name: String,
    @Column(length = 1000)
    var description: String? = null,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var type: VariableType,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var kind: VariableKind,
    @Enumerated(EnumType.STRING)
    @Column(name = "element_type", length = 16)
    var elementType: VariableType? = null,
    /** The plugin type the value is of, when a plugin defines it. */
    @Column(name = "custom_type", length = 120)
    var customType: String? = null,
    @Column(name = "type_arguments", length = 1000)
    var typeArguments: String? = null,
    @Convert(converter = SecretConverter::class)
    @Column(columnDefinition = "text")
    var value: String? = null,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
)
