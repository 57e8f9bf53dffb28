/*
 * Flattens a stored agent into a read-only record for administration screens. The secondary
 * constructor copies each setting from the agent and resolves the effective tool list from three
 * sources. It takes the model name, orknux tool names and withheld names as arguments rather than
 * reading them from the agent. Collection settings are copied into lists with toList, apart from
 * boxLabels, which is passed through as given.
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.chat.BuiltInTools

/**
 * What administration UIs show about an [Agent]. The tool list is the agent's
 * effective set (own tools + the built-in tools granted to it + the orknux tools
 * when it has orknux access, minus its hidden ones), de-duplicated and minus the
 * withheld ones.
 */
data class AgentView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val type: AgentType,
    val description: String?,
    val systemPrompt: String?,
    val enabled: Boolean,
    /** The model's id; null when unset. */
    val modelId: Long?,
    /** The model's name for display; null when none was given. */
    val modelName: String?,
    val mcpServers: List<String>,
    val orknuxAccess: Boolean,
    val mayAskForTools: Boolean,
    val boxLabels: List<String>,
    val artifactAccess: Boolean,
    val finishAccess: Boolean,
    val pictureLinkAccess: Boolean,
    val memoryCatalogs: List<String>,
    val secretCatalogs: List<String>,
    val variableCatalogs: List<String>,
    val skillCatalogs: List<String>,
    val hiddenSkills: List<String>,
    val requiredSkills: List<String>,
    /** The effective, de-duplicated, non-withheld tool set. */
    val tools: List<String>,
    val connectionIds: List<Long>,
    val agentIds: List<Long>,
    val maxTools: Int?,
    val requiredTools: List<String>,
    val delegatedTools: List<String>,
    val creatableModelIds: List<Long>,
    val icon: String?,
    val memoryShare: Int?,
    val maxRounds: Int?,
    val maxSubagentsAtOnce: Int?,
    val reasoningEffort: String?,
    val chattiness: Chattiness,
) {
    /**
     * Throws IllegalArgumentException when the agent has no id yet. Tools are gathered in a fixed
     * order: own tools, then built-in grants, then orknux names. Orknux names count only with
     * orknux access, and only they are filtered by hiddenTools. distinct keeps the first
     * occurrence, and withheld names are then dropped. Example: own [a,b], granted [b,c], orknux
     * [c,d,e], hidden {d}, withheld {a} gives [b,c,e]. requiredTools loses only withheld names,
     * with no de-duplication. With the defaults, the view lists own plus built-in tools.
     */
    constructor(
        agent: Agent,
        modelName: String? = null,
        orknuxNames: List<String> = emptyList(),
        withheld: Set<String> = emptySet(),
    ) : this(
        id = requireNotNull(agent.id),
        workspaceId = agent.workspaceId,
        name = agent.name,
        type = agent.type,
        description = agent.description,
        systemPrompt = agent.systemPrompt,
        enabled = agent.enabled,
        modelId = agent.modelId,
        modelName = modelName,
        mcpServers = agent.mcpServers.toList(),
        orknuxAccess = agent.orknuxAccess,
        mayAskForTools = agent.mayAskForTools,
        boxLabels = agent.boxLabels,
        artifactAccess = agent.artifactAccess,
        finishAccess = agent.finishAccess,
        pictureLinkAccess = agent.pictureLinkAccess,
        memoryCatalogs = agent.memoryCatalogs.toList(),
        secretCatalogs = agent.secretCatalogs.toList(),
        variableCatalogs = agent.variableCatalogs.toList(),
        skillCatalogs = agent.skillCatalogs.toList(),
        hiddenSkills = agent.hiddenSkills.toList(),
        requiredSkills = agent.requiredSkills.toList(),
        tools = (agent.tools + BuiltInTools.grantedTo(agent) +
            if (agent.orknuxAccess) orknuxNames.filterNot { it in agent.hiddenTools } else emptyList())
            .distinct().filterNot { it in withheld },
        connectionIds = agent.connections.toList(),
        agentIds = agent.agents.toList(),
        maxTools = agent.maxTools,
        requiredTools = agent.requiredTools.filterNot { it in withheld },
        delegatedTools = agent.delegatedTools.toList(),
        creatableModelIds = agent.creatableModelIds.toList(),
        icon = agent.icon,
        memoryShare = agent.memoryShare,
        maxRounds = agent.maxRounds,
        maxSubagentsAtOnce = agent.maxSubagentsAtOnce,
        reasoningEffort = agent.reasoningEffort,
        chattiness = agent.chattiness,
    )
}
