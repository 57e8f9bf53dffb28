package io.telrarel.orknux.server.transfer

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A template in the installation's library: a file's worth of components ([content], the file as
 * an export writes it) kept under a name, for any workspace to make its own copies from.
 */
@Entity
@Table(name = "component_template")
class ComponentTemplate(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(nullable = false, unique = true, length = 200)
    var name: String,
    @Column(length = 2000)
    var description: String? = null,
    @Column(nullable = false, columnDefinition = "text")
    var content: String,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "created_by", nullable = false, length = 120)
    val createdBy: String,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String,
)
