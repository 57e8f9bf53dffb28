/*
 * JPA entity holding one wireframe document as unbounded text in a workspace, with a revision
 * number, creator and updater audit fields, and an optional catalog link.
 */
package io.telrarel.orknux.server.design

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.OffsetDateTime

/**
 * The id stays null until the database assigns it through an identity column; revision starts at
 * 1, both timestamps default to construction time, and a null catalogId leaves the wireframe in no
 * catalog.
 */
@Entity
@Table(name = "wireframe")
class Wireframe(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(nullable = false, length = 200)
    var name: String,
    @Column(nullable = false, columnDefinition = "text")
    var document: String,
    @Column(nullable = false)
    var revision: Int = 1,
    @Column(name = "created_by", nullable = false, length = 255)
    val createdBy: String,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "updated_by", nullable = false, length = 255)
    var updatedBy: String,
    @Column(name = "updated_at", nullable = false)
    var updatedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "catalog_id")
    var catalogId: Long? = null,
)
