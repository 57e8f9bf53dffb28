/*
 * Serves GraphQL endpoints for diagram sources: a read-only query for a diagram's cached node
 * sources, a mutation that fetches one source, and a mutation that sets a workspace's Jira
 * connection and copy lifetime. Each endpoint loads the workspace and throws
 * WorkspaceNotFoundException if it is missing. Source strings are parsed here before
 * DiagramSources is called. The settings mutation runs in a transaction: it checks admin rights,
 * validates its input, clears Jira copies when the connection changes, updates the workspace and
 * then records an audit entry.
 */
package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.Workspace
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.server.workspace.WorkspaceNotFoundException
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * Reads the sources behind diagram nodes, and sets a workspace's diagram source settings.
 */
@Controller
class DiagramSourcesAPI(
    private val sources: DiagramSources,
    private val diagrams: DiagramAPI,
    private val nodes: DiagramNodeRepository,
    private val workspaces: WorkspaceRepository,
    private val connections: WorkspaceConnectionRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
) {

    /** The cached sources of the diagram's nodes that name a source of a known kind. */
    @QueryMapping
    @Transactional(readOnly = true)
    fun diagramSources(@Argument diagramId: Long): List<DiagramSourceView> {
        val diagram = diagrams.find(diagramId)
        val workspace = workspaces.findByIdOrNull(diagram.workspaceId)
            ?: throw WorkspaceNotFoundException(diagram.workspaceId)
        // Nodes come in position order, and a node is skipped wherever a step yields null: an
        // unknown kind key, a kind that maps to no source kind, or a node with no source. Each
        // remaining node becomes a pair of source kind and source string.
        val shapes = nodes.findByDiagramIdOrderByPositionAsc(diagramId).mapNotNull { node ->
            DiagramNodeKind.byKey(node.kind)?.let(DiagramSourceKind::of)?.let { kind ->
                node.source?.let { kind to it }
            }
        }
        return sources.cached(workspace, shapes)
    }

    /**
     * Fetches one source, after checking that it parses for its kind.
     * `force` set to true is passed on to ask for a fresh read.
     */
    @MutationMapping
    fun fetchDiagramSource(
        @Argument diagramId: Long,
        @Argument kind: DiagramSourceKind,
        @Argument source: String,
        @Argument force: Boolean?,
    ): DiagramSourceView {
        val diagram = diagrams.find(diagramId)
        val workspace = workspaces.findByIdOrNull(diagram.workspaceId)
            ?: throw WorkspaceNotFoundException(diagram.workspaceId)
        // Trimming keeps surrounding whitespace from failing the parse, and the trimmed string is
        // the one passed to fetch.
        val said = source.trim()
        // The when has no else branch, so a new DiagramSourceKind value will not compile until it
        // gets a parse check here.
        val parseable = when (kind) {
            DiagramSourceKind.CODE -> DiagramCodeSource.of(said) != null
            DiagramSourceKind.JIRA -> DiagramJiraSource.of(said) != null
        }
        if (!parseable) throw DiagramSourceInvalidException(said)
        // A null force counts as false.
        return sources.fetch(workspace, kind, said, force = force == true)
    }

    /**
     * Point the Jira source at an existing Jira-plugin connection, or unlink with null.
     */
    @MutationMapping
    @Transactional
    fun setWorkspaceDiagramSources(
        @Argument workspaceId: Long,
        @Argument jiraConnectionId: Long?,
        @Argument fetchMinutes: Int?,
    ): Workspace {
        val workspace = workspaces.findByIdOrNull(workspaceId)
            ?: throw WorkspaceNotFoundException(workspaceId)
        // The access check runs before any validation or change.
        access.requireAdministers(workspace)
        // A null id unlinks the connection. Otherwise the connection must exist, belong to this
        // workspace and have plugin type "jira/jira", or the call throws with the id.
        val jira = jiraConnectionId?.let { id ->
            connections.findByIdOrNull(id)
                ?.takeIf { it.workspaceId == workspaceId && it.pluginType == "jira/jira" }
                ?: throw DiagramJiraConnectionUnfitException(id.toString())
        }
        // The bounds are inclusive, so 0 and 10080 pass and 10081 throws. A null value skips the
        // check and is stored as null.
        if (fetchMinutes != null && fetchMinutes !in 0..MOST_MINUTES) {
            throw DiagramFetchMinutesInvalidException(fetchMinutes)
        }
        // A changed connection drops the Jira copies read through the old one.
        if (workspace.diagramJiraConnectionId != jira?.id) {
            // Ids are compared, so null against null, such as unlinking twice, keeps the cached
            // copies.
            sources.forget(workspace, DiagramSourceKind.JIRA)
        }
        workspace.diagramJiraConnectionId = jira?.id
        workspace.diagramFetchMinutes = fetchMinutes
        // When fetchMinutes is null, the message reads 60 minutes.
        audit.record(
            workspaceId,
            WorkspaceAuditCategory.WORKSPACE,
            "Diagram Jira shapes read through ${jira?.name ?: "the Jira plugin's connection"}, " +
                "copies kept ${fetchMinutes ?: 60} minutes",
        )
        return workspace
    }

    private companion object {
        /** Upper bound for `fetchMinutes`: one week. */
        const val MOST_MINUTES = 10080
    }
}
