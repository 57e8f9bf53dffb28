/*
 * One page of variable views for output, built from a Spring Data Page.
 */
package io.telrarel.orknux.server.variable

import org.springframework.data.domain.Page

@Suppress("unused")
data class VariablePage(
    val content: List<VariableView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
) {
    /**
     * Maps each entity through describe and copies Spring's zero-based page number, size and total
     * page count. The Long totalElements is narrowed to Int.
     */
    constructor(page: Page<WorkspaceVariable>, describe: (WorkspaceVariable) -> VariableView) : this(
        content = page.content.map(describe),
        page = page.number,
        size = page.size,
        totalElements = page.totalElements.toInt(),
        totalPages = page.totalPages,
    )
}
