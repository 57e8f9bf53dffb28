/*
 * Holds one page of function views and its paging counts, taken from a Spring Data page.
 */
package io.telrarel.orknux.server.action

import org.springframework.data.domain.Page

/** A page of functions. */
data class FunctionPage(
    val content: List<FunctionView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
) {
    /**
     * Runs describe on each entity in page order; page keeps Spring's zero-based page index.
     */
    constructor(page: Page<WorkflowFunction>, describe: (WorkflowFunction) -> FunctionView) : this(
        page.content.map(describe),
        page.number,
        page.size,
        page.totalElements.toInt(),
        page.totalPages,
    )
}
