package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.action.FunctionCaller
import io.telrarel.orknux.server.action.WorkflowFunction
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.plugin.PluginParameters
import io.telrarel.orknux.server.plugin.PluginRepository
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.Workspace
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import io.telrarel.orknux.workflow.script.ScriptResult

import java.time.OffsetDateTime

import org.springframework.dao.DataIntegrityViolationException
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

import tools.jackson.databind.ObjectMapper

/** Diagram sources fetched by running Workflow functions, kept in the database, one row per
 * (workspace, function, source).
 *
 * A failed fetch is a row too, so a broken source is not called again until the row goes stale. */
@Service
class DiagramSources(
    private val fetched: DiagramFetchedRepository,
    private val workspaces: WorkspaceRepository,
    private val functions: WorkflowFunctionRepository,
    private val plugins: PluginRepository,
    private val pluginParameters: PluginParameters,
    private val caller: FunctionCaller,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
) {

    /** The function behind a kind of source, or null when its plugin is missing, disabled or has no
     * such function. */
    fun functionFor(workspace: Workspace, kind: DiagramSourceKind): WorkflowFunction? {
        val plugin = plugins.findByKey(kind.plugin)?.takeIf { it.enabled } ?: return null
        return functions.findByPluginId(plugin.id!!).firstOrNull { it.name == kind.row }
    }

    /** Settings for the call: for a Jira source, the plugin's handle for the workspace's Jira
     * connection, when there is one. */
    private fun settingsFor(workspace: Workspace, kind: DiagramSourceKind, function: WorkflowFunction): Map<String, String> {
        // Only Jira sources take settings; any missing link on the way to the handle gives an
        // empty map rather than an error.
        if (kind != DiagramSourceKind.JIRA) return emptyMap()
        val connection = workspace.diagramJiraConnectionId ?: return emptyMap()
        val plugin = plugins.findByIdOrNull(function.pluginId ?: return emptyMap()) ?: return emptyMap()
        val handle = pluginParameters.ownHandle(plugin, connection, workspace.id!!) ?: return emptyMap()
        return mapOf("jira" to handle)
    }

    /** Drop every fetched row of a kind of source for the workspace. */
    fun forget(workspace: Workspace, kind: DiagramSourceKind) {
        // Nothing is dropped when the kind has no usable function, since rows are keyed by
        // function.
        val function = functionFor(workspace, kind) ?: return
        fetched.deleteByWorkspaceIdAndFunctionId(workspace.id!!, function.id!!)
    }

    fun cached(workspace: Workspace, shapes: Collection<Pair<DiagramSourceKind, String>>): List<DiagramSourceView> {
        // Groups sources by kind so each kind resolves its function and loads its rows in one
        // query.
        val bySource = shapes.groupBy({ it.first }) { it.second }
        return bySource.flatMap { (kind, sources) ->
            val function = functionFor(workspace, kind)
            val rows = function?.let {
                fetched.findByWorkspaceIdAndFunctionIdAndSourceIn(workspace.id!!, it.id!!, sources.toSet())
                    .associateBy { row -> row.source }
            } ?: emptyMap()
            // Duplicate sources of a kind yield one view each; with no function, every view is
            // unconfigured and stale.
            sources.distinct().map { view(workspace, kind, it, function != null, rows[it]) }
        }
    }

    /** Fetch one node by its function, unless it is already in hand and still fresh. */
    fun fetch(workspace: Workspace, kind: DiagramSourceKind, source: String, force: Boolean): DiagramSourceView {
        val workspaceId = workspace.id!!
        val function = functionFor(workspace, kind)
            ?: return view(workspace, kind, source, false, null)
        val held = fetched.findByWorkspaceIdAndFunctionIdAndSource(workspaceId, function.id!!, source)
        // A forced fetch always calls the function, even when the held row is fresh.
        if (!force && held != null && !stale(workspace, held)) return view(workspace, kind, source, true, held)

        val result = caller.call(function, arguments(function, kind, source), context(workspaceId), workspaceId,
            settings = settingsFor(workspace, kind, function))
        val row = held ?: DiagramFetched(workspaceId = workspaceId, functionId = function.id!!, source = source,
            fetchedAt = OffsetDateTime.now())
        // Set again for a reused row, so a refetch restarts its freshness window whether the call
        // succeeded or failed.
        row.fetchedAt = OffsetDateTime.now()
        when (result) {
            is ScriptResult.Returned -> {
                row.body = body(kind, source, result.json)
                row.failed = null
            }
            is ScriptResult.Failed -> row.failed = "${function.name} ${result.reason}"
        }
        // A concurrent fetch of the same source may insert the row first; on the integrity clash
        // the row it stored is read back and returned, falling back to this unsaved row only when
        // none is found.
        val saved = try {
            fetched.save(row)
        } catch (data: DataIntegrityViolationException) {
            fetched.findByWorkspaceIdAndFunctionIdAndSource(workspaceId, function.id!!, source) ?: row
        }
        return view(workspace, kind, source, true, saved)
    }

    /** Feed each parameter either the node's field, or its declared default.
     *
     * A parameter the source does not fill is passed its default verbatim, already JSON, or null
     * when it has none. */
    private fun arguments(function: WorkflowFunction, kind: DiagramSourceKind, source: String): List<String> {
        val known = when (kind) {
            DiagramSourceKind.CODE -> {
                val code = DiagramCodeSource.of(source)
                    ?: throw DiagramDocumentInvalidException("$source is not a GitHub file's address")
                mapOf("owner" to code.owner, "repo" to code.repo, "path" to code.path, "ref" to code.ref,
                    "fromLine" to 1, "toLine" to 0, "numbered" to false)
            }
            // A source that does not parse as a Jira reference is passed whole as the key.
            DiagramSourceKind.JIRA -> mapOf("key" to (DiagramJiraSource.of(source)?.key ?: source))
        }
        return function.params.map { parameter ->
            if (parameter.name in known) mapper.writeValueAsString(known[parameter.name])
            else parameter.defaultJson ?: "null"
        }
    }

    private fun context(workspaceId: Long): String = mapper.writeValueAsString(
        mapOf("now" to OffsetDateTime.now().toString(), "timestamp" to System.currentTimeMillis(),
            "workspaceId" to workspaceId, "diagram" to true))

    /** What a fetched source becomes, sliced to what the diagram shows and to the cap. */
    private fun body(kind: DiagramSourceKind, source: String, json: String?): String {
        val cap = tuning.get(Tunable.DIAGRAM_SOURCE_CHARACTERS)
        return when (kind) {
            // The file arrives as a JSON string; it is sliced by the source's line range.
            DiagramSourceKind.CODE -> {
                // A JSON string is unwrapped to its text; any other JSON value is kept as its JSON
                // text, and a null result becomes empty.
                val text = json?.let { mapper.readTree(it) }?.let { if (it.isString) it.stringValue() else it.toString() }.orEmpty()
                val code = DiagramCodeSource.of(source)
                // A trailing newline would leave one empty last element; it is dropped so the line
                // count matches the file, and "\r" is stripped to handle CRLF files.
                val lines = text.split("\n").let { if (it.lastOrNull() == "") it.dropLast(1) else it }
                    .map { it.removeSuffix("\r") }
                val from = (code?.fromLine ?: 1).coerceAtLeast(1)
                // A range past the end is clamped to the file, e.g. lines 5 to 99 of a 20-line
                // file keep lines 5 to 20; a start beyond the end gives an empty body instead of a
                // subList error.
                val to = (code?.toLine ?: lines.size).coerceAtMost(lines.size)
                val sliced = if (from > to) "" else lines.subList(from - 1, to).joinToString("\n")
                sliced.take(cap)
            }
            // The ticket payload is kept whole up to the cap.
            DiagramSourceKind.JIRA -> (json ?: "null").take(cap)
        }
    }

    private fun stale(workspace: Workspace, row: DiagramFetched): Boolean {
        val minutes = workspace.diagramFetchMinutes?.toLong() ?: DEFAULT_MINUTES.toLong()
        // A workspace setting of zero minutes makes every row stale, so each fetch calls the
        // function again; with no setting, rows stay fresh for DEFAULT_MINUTES, e.g. fetched at
        // 10:00, stale after 11:00.
        return row.fetchedAt.plusMinutes(minutes).isBefore(OffsetDateTime.now()) || minutes == 0L
    }

    private fun view(workspace: Workspace, kind: DiagramSourceKind, source: String, configured: Boolean, row: DiagramFetched?) =
        DiagramSourceView(kind, source, row?.body, row?.fetchedAt?.toString(),
            stale = row == null || stale(workspace, row), failed = row?.failed, configured = configured)

    companion object {
        const val DEFAULT_MINUTES = 60
    }
}
