package io.telrarel.orknux.server.agent

/** What an update changes on a skill. */
data class UpdateSkillInput(
    val name: String? = null,
    val key: String? = null,
    val description: String? = null,
    val content: String? = null,
    val catalogId: Long? = null,
)
