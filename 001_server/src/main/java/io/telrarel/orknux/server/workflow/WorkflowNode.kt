package io.telrarel.orknux.server.workflow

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
 * A node of a workflow's draft graph, named within its workflow by [nodeKey]. What it points at
 * depends on its kind; [decisionSpec] holds a decision node's questions as JSON.
 */
@Entity
@Table(name = "workflow_node")
class WorkflowNode(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false) val workflowId: Long,
    @Column(nullable = false, length = 64) val nodeKey: String,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) val kind: NodeKind,
    @Column(nullable = false) var name: String,
    @Column(length = 1000) var description: String? = null,
    var agentId: Long? = null,
    var triggerId: Long? = null,
    var actionId: Long? = null,
    var conditionId: Long? = null,
    var objectId: Long? = null,
    var outputObjectId: Long? = null,
    @Column(length = 64) var outputNodeKey: String? = null,
    var imageModelId: Long? = null,
    var imageSize: String? = null,
    var imageQuality: String? = null,
    var imageStyle: String? = null,
    var decisionModelId: Long? = null,
    @Column(columnDefinition = "text") var decisionSpec: String? = null,
    var calledWorkflowId: Long? = null,
    var outputName: String? = null,
    var icon: String? = null,
    @Enumerated(EnumType.STRING) @Column(length = 16) var orientation: NodeOrientation? = null,
    @Enumerated(EnumType.STRING) @Column(length = 16) var shape: NodeShape? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "workflow_node_mapping", joinColumns = [JoinColumn(name = "node_id")])
    @OrderColumn(name = "position")
    val mappings: MutableList<NodeMapping> = mutableListOf(),
    var yesLabel: String? = null,
    var noLabel: String? = null,
    @Column(nullable = false) var fallbackEnabled: Boolean = false,
    var streamOutput: Boolean? = null,
    var retryAttempts: Int? = null,
    var retryBackoffSeconds: Int? = null,
    var retryMultiplier: Double? = null,
    var retryMaxWaitSeconds: Int? = null,
    var retryJitter: Double? = null,
    var retryBudgetSeconds: Int? = null,
    var repeatTimes: Int? = null,
    var timeoutSeconds: Int? = null,
    @Column(nullable = false) var enabled: Boolean = true,
    @Column(nullable = false) var positionX: Double = 0.0,
    @Column(nullable = false) var positionY: Double = 0.0,
)
