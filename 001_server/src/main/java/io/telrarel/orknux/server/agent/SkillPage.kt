package io.telrarel.orknux.server.agent

import org.springframework.data.domain.Page

/**
 * A page of skills, built either from its parts or from a Spring Data [Page]
 * whose entries are turned into views by `describe`.
 */
data class SkillPage(
    val content: List<SkillView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
) {
    /**
     * Spring Data page numbers start at zero. Narrowing totalElements to Int wraps silently once a
     * count exceeds Int.MAX_VALUE.
     */
    constructor(page: Page<AgentSkill>, describe: (AgentSkill) -> SkillView) : this(
        content = page.content.map(describe),
        page = page.number,
        size = page.size,
        totalElements = page.totalElements.toInt(),
        totalPages = page.totalPages,
    )
}
