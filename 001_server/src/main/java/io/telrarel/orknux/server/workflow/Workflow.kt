/*
 * A JPA entity for a row of table workflow; the database generates its id on insert, and a new
 * workflow starts as DRAFT, not hidden, at graph revision zero.
 */
package io.telrarel.orknux.server.workflow

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * Status is stored by constant name in a 16-character column, so renaming a WorkflowStatus
 * constant breaks rows already stored.
 */
@Entity
@Table(name = "workflow")
class Workflow(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false) var name: String,
    @Column(length = 500) var description: String? = null,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) var status: WorkflowStatus = WorkflowStatus.DRAFT,
    @Column(name = "graph_revision", nullable = false) val graphRevision: Long = 0,
    @Column(nullable = false) var hidden: Boolean = false,
)
