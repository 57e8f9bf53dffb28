package io.telrarel.orknux.workflow.execution

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.math.BigDecimal
import java.time.OffsetDateTime

/**
 * One node in one run: what the node was when the run started (kind, what it points at, its
 * mappings as JSON) and what became of it. [bypassed] marks a step skipped because the run took
 * another branch, so nothing flows on from it. [repeats] counts the runs of a node set to repeat
 * that have completed.
 */
@Entity
@Table(name = "execution_step")
class ExecutionStep(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false) val executionId: Long,
    @Column(nullable = false, length = 64) val nodeKey: String,
    @Column(nullable = false) val name: String,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) val kind: NodeKind,
    @Column(name = "step_order", nullable = false) val order: Int,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) var status: StepStatus = StepStatus.PENDING,
    @Column(columnDefinition = "text") var input: String? = null,
    @Column(columnDefinition = "text") var output: String? = null,
    @Column(columnDefinition = "text") var error: String? = null,
    @Enumerated(EnumType.STRING) @Column(length = 8) var branch: EdgeBranch? = null,
    @Column(length = 64) var branchKey: String? = null,
    @Column(nullable = false) var bypassed: Boolean = false,
    val outputName: String? = null,
    val outputObjectId: Long? = null,
    val agentId: Long? = null,
    val actionId: Long? = null,
    val conditionId: Long? = null,
    val objectId: Long? = null,
    val triggerId: Long? = null,
    val calledWorkflowId: Long? = null,
    val decisionModelId: Long? = null,
    val imageModelId: Long? = null,
    val imageSize: String? = null,
    val imageQuality: String? = null,
    val imageStyle: String? = null,
    @Column(columnDefinition = "text") val decisionSpec: String? = null,
    @Column(columnDefinition = "text") val mappings: String? = null,
    val yesLabel: String? = null,
    val noLabel: String? = null,
    val streamOutput: Boolean? = null,
    val retryAttempts: Int? = null,
    val retryBackoffSeconds: Int? = null,
    val retryMultiplier: Double? = null,
    val retryMaxWaitSeconds: Int? = null,
    val retryJitter: Double? = null,
    val retryBudgetSeconds: Int? = null,
    val repeatTimes: Int? = null,
    val timeoutSeconds: Int? = null,
    @Column(nullable = false) var repeats: Int = 0,
    @Column(nullable = false) var attempts: Int = 0,
    var childExecutionId: Long? = null,
    var sessionId: Long? = null,
    var waitUntil: OffsetDateTime? = null,
    var startedAt: OffsetDateTime? = null,
    var finishedAt: OffsetDateTime? = null,
    @Column(precision = 19, scale = 8) var cost: BigDecimal? = null,
    @Column(nullable = false) var unpriced: Boolean = false,
)
