/*
 * Holds one workflow node's input values: a required key, kind, name, x and y, plus optional
 * settings for agents, images, decisions, retries, timeouts and mappings. It has no logic; as a
 * data class it has value equality and copy.
 */
package io.telrarel.orknux.server.workflow

/**
 * Every optional field defaults to null except fallbackEnabled, which defaults to false. An unset
 * enabled or streamOutput can therefore be told apart from an explicit false, but fallbackEnabled
 * cannot. A null list also stays distinct from an empty one.
 */
data class WorkflowNodeInput(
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
    val decisionQuestions: List<DecisionQuestionInput>? = null,
    val decisionBranchQuestion: String? = null,
    val decisionThreshold: Double? = null,
    val calledWorkflowId: Long? = null,
    val outputName: String? = null,
    val icon: String? = null,
    val orientation: NodeOrientation? = null,
    val shape: NodeShape? = null,
    val mappings: List<NodeMappingInput>? = null,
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
    val enabled: Boolean? = null,
    val x: Double,
    val y: Double
)
