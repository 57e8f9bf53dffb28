/*
 * Links one workflow to one workspace as a persisted row that can be switched off through enabled
 * without removing it. lastRunAt is not a stored column: Hibernate fills it on load from a
 * subquery that takes the latest started_at among that workflow's runs in that workspace.
 */
package io.telrarel.orknux.server.workflow

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import org.hibernate.annotations.Formula
import java.time.OffsetDateTime

/**
 * id stays null until the database assigns it on insert. The workflow is required and loaded
 * together with the row. lastRunAt stays null when no run exists.
 */
@Entity
@Table(name = "workspace_workflow")
class WorkspaceWorkflow(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,

    @Column(nullable = false) val workspaceId: Long,

    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "workflow_id", nullable = false)
    val workflow: Workflow,

    @Column(nullable = false) var enabled: Boolean = true,

    // Start of the latest run of this workflow in this workspace.
    @Formula(
        "(select max(run.started_at) from workflow_execution run " +
            "where run.workflow_id = workflow_id and run.workspace_id = workspace_id)"
    )
    val lastRunAt: OffsetDateTime? = null
)
