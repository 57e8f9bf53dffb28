/*
 * Stores one directed link of a workflow graph, from the node keyed sourceKey to the one keyed
 * targetKey, optionally tagged with a branch and branch option.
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

@Entity
@Table(name = "workflow_edge")
class WorkflowEdge(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(name = "workflow_id", nullable = false) val workflowId: Long,
    @Column(name = "source_key", nullable = false, length = 64) val sourceKey: String,
    @Column(name = "target_key", nullable = false, length = 64) val targetKey: String,
    @Enumerated(EnumType.STRING) @Column(length = 8) val branch: EdgeBranch? = null,
    @Column(name = "branch_option", length = 64) val branchOption: String? = null,
) {
    /**
     * Leaves id null, so saving the copy inserts a new row with a freshly generated id rather than
     * overwriting this edge; only workflowId changes.
     */
    fun copyInto(workflowId: Long) =
        WorkflowEdge(workflowId = workflowId, sourceKey = sourceKey, targetKey = targetKey, branch = branch, branchOption = branchOption)
}
