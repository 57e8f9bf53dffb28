package io.telrarel.orknux.server.agent

/**
 * Input for updating an agent.
 */
data class UpdateAgentInput(
    val name: String,
    val description: String? = null,
    val systemPrompt: String? = null,
    val type: AgentType? = null,
    val modelId: Long? = null,
    val mcpServers: List<String>? = null,
    val orknuxAccess: Boolean? = null,
    val mayAskForTools: Boolean? = null,
    val boxLabels: List<String>? = null,
    val artifactAccess: Boolean? = null,
    val finishAccess: Boolean? = null,
    val pictureLinkAccess: Boolean? = null,
    val memoryCatalogs: List<String>? = null,
    val secretCatalogs: List<String>? = null,
    val variableCatalogs: List<String>? = null,
    val skillCatalogs: List<String>? = null,
    val hiddenSkills: List<String>? = null,
    val requiredSkills: List<String>? = null,
    val tools: List<String>? = null,
    val connectionIds: List<Long>? = null,
    val agentIds: List<Long>? = null,
    val maxTools: Int? = null,
    val requiredTools: List<String>? = null,
    val delegatedTools: List<String>? = null,
    val creatableModelIds: List<Long>? = null,
    val icon: String? = null,
    val memoryShare: Int? = null,
    val maxRounds: Int? = null,
    val maxSubagentsAtOnce: Int? = null,
    val reasoningEffort: String? = null,
    val chattiness: Chattiness? = null
)
