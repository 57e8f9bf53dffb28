package io.telrarel.orknux.server.agent

/** One granted skill as the agent loads it. */
data class GrantedSkill(
    val name: String,
    val key: String,
    val description: String?,
    val catalog: String,
    val content: String,
    /** The MCP prompt source the skill comes from, if any; null by default. */
    val prompt: McpPromptSource? = null,
)
