package io.telrarel.orknux.server.obj

import jakarta.persistence.CollectionTable
import jakarta.persistence.Column
import jakarta.persistence.ElementCollection
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OrderColumn
import jakarta.persistence.Table
import java.time.OffsetDateTime

/** A typed JSON shape: what a webhook must be sent, what a node gives, what an action takes. */
@Entity
@Table(name = "workflow_object")
class WorkflowObject(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    val workspaceId: Long? = null,
    val pluginId: Long? = null,
    @Column(nullable = false, length = 120) var name: String,
    @Column(length = 1000) var description: String? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "workflow_object_property", joinColumns = [JoinColumn(name = "object_id")])
    @OrderColumn(name = "position")
    var properties: MutableList<ObjectProperty> = mutableListOf(),
    @Column(nullable = false) val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(nullable = false, length = 120) val createdBy: String,
    @Column(nullable = false) var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(nullable = false, length = 120) var lastModifiedBy: String,
)
