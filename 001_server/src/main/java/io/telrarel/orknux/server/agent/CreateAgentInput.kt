package io.telrarel.orknux.server.agent

// Dane wejściowe do utworzenia agenta.
data class CreateAgentInput(
    val workspaceId: Long,
    val name: String,
    val type: AgentType,
    val description: String? = null,
    val systemPrompt: String? = null,
    val icon: String? = null,
    val boxLabels: List<String>? = null,
    val orknuxAccess: Boolean? = null,
    val mayAskForTools: Boolean? = null,
    val delegatedTools: List<String>? = null
)
