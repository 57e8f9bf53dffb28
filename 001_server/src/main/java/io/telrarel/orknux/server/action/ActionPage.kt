/*
 * Converts a Spring Data page of workflow actions into a view page, describing each action and
 * copying the paging counts.
 */
package io.telrarel.orknux.server.action

import org.springframework.data.domain.Page

data class ActionPage(
    val content: List<ActionView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int
) {
    /**
     * The page number stays zero-based, as Spring Data supplies it.
     */
    constructor(page: Page<WorkflowAction>, describe: (WorkflowAction) -> ActionView)
            : this(page.content.map(describe), page.number, page.size, page.totalElements.toInt(), page.totalPages)
}
