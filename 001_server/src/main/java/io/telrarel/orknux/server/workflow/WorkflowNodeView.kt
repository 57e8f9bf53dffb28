package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.action.ActionParamView
import io.telrarel.orknux.server.action.ValueType

/**
 * A node as the editor draws it: what it was saved with, its decision questions, and the ports it
 * takes ([inputs], from its mappings) and gives ([outputs], its output name).
 */
data class WorkflowNodeView(
    val key: String,
    val kind: NodeKind,
    val name: String,
    val description: String? = null,
    val agentId: Long? = null,
    val triggerId: Long? = null,
    val actionId: Long? = null,
    val conditionId: Long? = null,
    val objectId: Long? = null,
    val outputObjectId: Long? = null,
    val outputNodeKey: String? = null,
    val imageModelId: Long? = null,
    val imageSize: String? = null,
    val imageQuality: String? = null,
    val imageStyle: String? = null,
    val decisionModelId: Long? = null,
    val decisionQuestions: List<DecisionQuestionView> = emptyList(),
    val decisionBranchQuestion: String? = null,
    val decisionThreshold: Double? = null,
    val calledWorkflowId: Long? = null,
    val outputName: String? = null,
    val icon: String? = null,
    val orientation: NodeOrientation? = null,
    val shape: NodeShape? = null,
    val mappings: List<NodeMappingInput> = emptyList(),
    val yesLabel: String? = null,
    val noLabel: String? = null,
    val fallbackEnabled: Boolean = false,
    val streamOutput: Boolean? = null,
    val retryAttempts: Int? = null,
    val retryBackoffSeconds: Int? = null,
    val retryMultiplier: Double? = null,
    val retryMaxWaitSeconds: Int? = null,
    val retryJitter: Double? = null,
    val retryBudgetSeconds: Int? = null,
    val repeatTimes: Int? = null,
    val timeoutSeconds: Int? = null,
    val enabled: Boolean = true,
    val x: Double,
    val y: Double,
    val inputs: List<ActionParamView> = emptyList(),
    val outputs: List<ActionParamView> = emptyList(),
) {
    // Built from input rather than a saved row: absent questions and mappings become empty lists,
    // enabled defaults to true, and a missing option description becomes an empty string. Every
    // mapping becomes a STRING input port of its name, and the output name, when set, becomes the
    // single OBJECT output port. For example, mappings a and b with output name report give inputs
    // a and b and output report.
    constructor(node: WorkflowNodeInput) : this(
        key = node.key, kind = node.kind, name = node.name, description = node.description,
        agentId = node.agentId, triggerId = node.triggerId, actionId = node.actionId, conditionId = node.conditionId,
        objectId = node.objectId, outputObjectId = node.outputObjectId, outputNodeKey = node.outputNodeKey,
        imageModelId = node.imageModelId, imageSize = node.imageSize, imageQuality = node.imageQuality, imageStyle = node.imageStyle,
        decisionModelId = node.decisionModelId,
        decisionQuestions = node.decisionQuestions.orEmpty().map { q ->
            DecisionQuestionView(q.key, q.kind, q.instructions, q.options.orEmpty().map { DecisionOptionView(it.name, it.description.orEmpty()) })
        },
        decisionBranchQuestion = node.decisionBranchQuestion, decisionThreshold = node.decisionThreshold,
        calledWorkflowId = node.calledWorkflowId, outputName = node.outputName, icon = node.icon,
        orientation = node.orientation, shape = node.shape, mappings = node.mappings.orEmpty(),
        yesLabel = node.yesLabel, noLabel = node.noLabel, fallbackEnabled = node.fallbackEnabled, streamOutput = node.streamOutput,
        retryAttempts = node.retryAttempts, retryBackoffSeconds = node.retryBackoffSeconds, retryMultiplier = node.retryMultiplier,
        retryMaxWaitSeconds = node.retryMaxWaitSeconds, retryJitter = node.retryJitter, retryBudgetSeconds = node.retryBudgetSeconds,
        repeatTimes = node.repeatTimes, timeoutSeconds = node.timeoutSeconds, enabled = node.enabled ?: true,
        x = node.x, y = node.y,
        inputs = node.mappings.orEmpty().map { ActionParamView(it.name, ValueType.STRING) },
        outputs = listOfNotNull(node.outputName?.let { ActionParamView(it, ValueType.OBJECT) }),
    )
}
