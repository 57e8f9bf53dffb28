package io.telrarel.orknux.server.condition

import jakarta.persistence.CollectionTable
import jakarta.persistence.Column
import jakarta.persistence.ElementCollection
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OrderColumn
import jakarta.persistence.Table

/**
 * A yes-or-no gate a CONDITION node asks. A condition of one workflow carries its [workflowId]; one
 * without is the workspace's, shared by its workflows. [negate] turns the answer round.
 */
@Entity
@Table(name = "workflow_condition")
class WorkflowCondition(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false) val workspaceId: Long,
    val workflowId: Long? = null,
    @Column(nullable = false, length = 120) var name: String,
    @Column(length = 1000) var description: String? = null,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) var type: ConditionType,
    @Enumerated(EnumType.STRING) @Column(name = "value_check", length = 16) var check: ConditionCheck? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "workflow_condition_value", joinColumns = [JoinColumn(name = "condition_id")])
    @OrderColumn(name = "position")
    @Column(name = "value", nullable = false, length = 1000)
    var values: MutableList<String> = mutableListOf(),
    @Column(nullable = false) var negate: Boolean = false,
    var functionId: Long? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "workflow_condition_member", joinColumns = [JoinColumn(name = "condition_id")])
    @OrderColumn(name = "position")
    @Column(name = "member_id", nullable = false)
    var members: MutableList<Long> = mutableListOf(),
)
