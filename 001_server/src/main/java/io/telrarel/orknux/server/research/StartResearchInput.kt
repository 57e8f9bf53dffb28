/*
 * Immutable value holder bundling every parameter needed to request a research run in a workspace.
 */
package io.telrarel.orknux.server.research

/**
 * Only workspaceId, question, modeId, language and outputFormat must be passed, since every other
 * property is nullable and defaults to null. Being a data class, it gets value equality and
 * copy().
 */
data class StartResearchInput(
    val workspaceId: Long,
    val question: String,
    val modeId: Long,
    val agentMode: ResearchAgentMode? = null,
    val agentId: Long? = null,
    val plannerAgentId: Long? = null,
    val writerAgentId: Long? = null,
    val language: ResearchLanguage,
    val outputFormat: ResearchOutputFormat,
    val websitesInclude: List<String>? = null,
    val websitesExclude: List<String>? = null,
    val documentsInclude: List<Long>? = null,
    val documentsExclude: List<Long>? = null,
    val useWebSearch: Boolean? = null,
    val includeImages: Boolean? = null,
    val review: Boolean? = null,
    val reviewerAgentId: Long? = null,
    val followUps: Int? = null,
    val parentId: Long? = null,
)
