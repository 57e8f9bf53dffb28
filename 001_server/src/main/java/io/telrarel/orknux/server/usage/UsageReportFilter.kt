package io.telrarel.orknux.server.usage

/**
 * The report's narrowing criteria as the admin typed them. Every field is optional and kept
 * as raw input.
 */
data class UsageReportFilter(
    val from: String? = null,
    val to: String? = null,
    val workspaceId: Long? = null,
    val source: PromptSource? = null,
    val search: String? = null,
)
