package io.telrarel.orknux.server.agent

// Dane wejściowe do utworzenia skilla.
data class CreateSkillInput(
    val workspaceId: Long,
    val name: String,
    val key: String? = null,
    val description: String? = null,
    val content: String? = null,
    val catalogId: Long? = null
)
