/*
 * Maps one row of the design_document table: workspace and catalog ids, name, body content, a
 * plain-text copy, page layout settings, a revision counter and audit fields. The id stays null
 * until the database assigns it on insert, and the workspace, creator and creation time cannot
 * change afterwards.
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
 * plainText, empty by default, is what documentFilter searches along with name. revision starts at
 * 1 and is the value holdRevision matches, so a stale revision updates 0 rows. Page size,
 * orientation and margins are each capped at 10 characters.
 */
@Entity
@Table(name = "design_document")
class DesignDocument(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(name = "catalog_id", nullable = false)
    var catalogId: Long,
    @Column(nullable = false, length = 200)
    var name: String,
    @Column(nullable = false, columnDefinition = "text")
    var content: String,
    @Column(name = "plain_text", nullable = false, columnDefinition = "text")
    var plainText: String = "",
    @Column(name = "page_size", nullable = false, length = 10)
    var pageSize: String = "A4",
    @Column(nullable = false, length = 10)
    var orientation: String = "PORTRAIT",
    @Column(nullable = false, length = 10)
    var margins: String = "NORMAL",
    @Column(length = 10)
    var language: String? = null,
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
    @Column(name = "updated_via", length = 16)
    var updatedVia: String? = null,
    @Column(name = "updated_turn", length = 64)
    var updatedTurn: String? = null
)
