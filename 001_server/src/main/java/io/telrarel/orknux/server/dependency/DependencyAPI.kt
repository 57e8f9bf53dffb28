package io.telrarel.orknux.server.dependency

import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * The dependency graph over GraphQL: the workspace's whole graph, and what points at one
 * component, so a person sees what a change or a removal would touch.
 */
@Controller
class DependencyAPI(
    private val graph: DependencyGraph,
    private val dependants: ComponentDependants,
    private val access: WorkspaceAccess,
) {

    /**
     * Visibility is checked before the graph is built, so nothing of a hidden workspace's graph is
     * read for the answer.
     */
    @QueryMapping
    @Transactional(readOnly = true)
    fun dependencyGraph(@Argument workspaceId: Long): DependencyGraphView {
        access.requireVisible(workspaceId)
        return graph.of(workspaceId)
    }

    /** What points at the component [id] of [kind], of the workspaces the caller sees. */
    @QueryMapping
    @Transactional(readOnly = true)
    fun dependants(@Argument kind: DependencyKind, @Argument id: Long): List<DependantView> {
        // Dependants can lie in several workspaces, so visibility can only be checked after they
        // are found.
        val found = dependants.of(kind, id)
        // Each workspace is checked once. One hidden workspace ends the call before any view is
        // built. No dependants means no check and an empty list.
        found.map { it.workspaceId }.distinct().forEach { access.requireVisible(it) }
        return found.map(::DependantView)
    }
}
