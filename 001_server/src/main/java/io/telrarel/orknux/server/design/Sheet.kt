package io.telrarel.orknux.server.design

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A spreadsheet, the persisted model. Its contents live in the [workbook][workbook] column
 * as a blob.
 *
 * @property id Generated identity, `null` before the first save.
 * @property workspaceId The workspace owning the sheet.
 * @property name Display name.
 * @property workbook The stored workbook text.
 * @property revision Starts at 1.
 * @property createdBy The creating caller, set once, never changed.
 * @property createdAt Creation time.
 * @property updatedBy The last actor.
 * @property updatedAt Time of the last update.
 */
@Entity
@Table(name = "sheet")
class Sheet(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(nullable = false, length = 200)
    var name: String,
    @Column(nullable = false, columnDefinition = "text")
    var workbook: String,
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
    /**
     * The catalog grouping this sheet, or `null` for ungrouped.
     */
    @Column(name = "catalog_id")
    var catalogId: Long? = null,
)
