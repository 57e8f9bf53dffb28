package io.telrarel.orknux.server.agent

import org.springframework.data.domain.Page

/** A page of a workspace's agents, as the shell and admin screens list them. */
data class AgentPage(
    val content: List<AgentView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
) {
    /**
     * `page` is Spring's zero-based page number. `totalElements` is narrowed from `Long` with
     * `toInt()`.
     */
    constructor(page: Page<Agent>, describe: (Agent) -> AgentView) : this(
        content = page.content.map(describe),
        page = page.number,
        size = page.size,
        totalElements = page.totalElements.toInt(),
        totalPages = page.totalPages,
    )
}
