/*
 * Carries one page of workspace workflow views, with Spring Data's paging numbers copied alongside
 * the content.
 */
package io.telrarel.orknux.server.workflow

import org.springframework.data.domain.Page

/** A page of workspace workflows with its paging numbers. */
data class WorkspaceWorkflowPage(
    val content: List<WorkspaceWorkflowView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int
) {
    /**
     * Calls runs once for each assignment, in page order. Its last-run and next-run values go into
     * that assignment's view. page.number is Spring's zero-based page index.
     */
    constructor(
        page: Page<WorkspaceWorkflow>,
        runs: (WorkspaceWorkflow) -> Pair<LastRunView?, String>
    ) : this(
        page.content.map { assignment -> val (lastRun, nextRun) = runs(assignment); WorkspaceWorkflowView(assignment, lastRun, nextRun) },
        page.number, page.size, page.totalElements.toInt(), page.totalPages
    )
}
