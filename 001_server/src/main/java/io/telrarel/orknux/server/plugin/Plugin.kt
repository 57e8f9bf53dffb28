package io.telrarel.orknux.server.plugin

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A plugin installed on this server: who brought it and from where, what its code declares (kept
 * as JSON so listing plugins runs none of them), and whether an administrator has accepted the
 * permissions it asks for. It runs only while [enabled], which it cannot be before that.
 */
@Entity
@Table(name = "plugin")
class Plugin(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "plugin_key", nullable = false, unique = true, length = 32)
    val key: String,
    @Column(nullable = false, length = 200)
    var name: String,
    @Column(nullable = false)
    var filename: String,
    @Column(name = "size_bytes", nullable = false)
    var sizeBytes: Double,
    @Column(name = "api_version", nullable = false)
    var apiVersion: Int,
    @Column(nullable = false, length = 64)
    var sha256: String,
    @Column(name = "uploaded_at", nullable = false)
    var uploadedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "uploaded_by", nullable = false, length = 120)
    var uploadedBy: String,
    @Column(name = "permissions_accepted_at")
    var permissionsAcceptedAt: OffsetDateTime? = null,
    @Column(name = "permissions_accepted_by", length = 120)
    var permissionsAcceptedBy: String? = null,
    @Column(nullable = false)
    var enabled: Boolean = false,
    @Column(name = "marketplace_key", length = 200)
    var marketplaceKey: String? = null,
    @Column(name = "marketplace_version", length = 64)
    var marketplaceVersion: String? = null,
    @Column(columnDefinition = "text")
    var icon: String? = null,
    @Column(name = "icon_dark", columnDefinition = "text")
    var iconDark: String? = null,
    @Column(length = 2000)
    var summary: String? = null,
    @Column(length = 200)
    var author: String? = null,
    @Column(length = 64)
    var version: String? = null,
    @Column(name = "declared_functions", nullable = false, columnDefinition = "text")
    var declaredFunctions: String = "[]",
    @Column(name = "declared_tools", nullable = false, columnDefinition = "text")
    var declaredTools: String = "[]",
    @Column(name = "declared_actions", nullable = false, columnDefinition = "text")
    var declaredActions: String = "[]",
    @Column(name = "declared_connection_types", nullable = false, columnDefinition = "text")
    var declaredConnectionTypes: String = "[]",
    @Column(name = "declared_skills", nullable = false, columnDefinition = "text")
    var declaredSkills: String = "[]",
    @Column(name = "declared_parameters", nullable = false, columnDefinition = "text")
    var declaredParameters: String = "[]",
    @Column(name = "declared_permissions", nullable = false, columnDefinition = "text")
    var declaredPermissions: String = "[]",
    @Column(name = "declared_capabilities", nullable = false, columnDefinition = "text")
    var declaredCapabilities: String = "[]",
    @Column(name = "declared_types", nullable = false, columnDefinition = "text")
    var declaredTypes: String = "[]",
)
