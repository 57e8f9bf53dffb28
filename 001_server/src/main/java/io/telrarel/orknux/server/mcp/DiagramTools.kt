/*
 * Exposes diagram operations to an agent as named tools: specs describes each tool and its
 * argument schema, and run dispatches a call by tool name to a private handler that answers with a
 * JSON string. Every handler parses its arguments through the helpers text, list, ids and byId,
 * resolves a diagram by name or id through withDiagram or one, and works on the drawing fetched
 * from DiagramAPI. The writing handlers save through DiagramAPI first and then answer through
 * drawn, which reads the saved diagram again and, in a conversation, adds a PNG picture of it.
 * Refusals are answered as JSON objects with an error field rather than thrown, and run turns the
 * two diagram exceptions it catches into the same kind of answer.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.chat.AgentTools
import io.telrarel.orknux.server.design.DesignDocumentRepository
import io.telrarel.orknux.server.design.WireframeRepository
import io.telrarel.orknux.server.diagram.Diagram
import io.telrarel.orknux.server.diagram.DiagramAPI
import io.telrarel.orknux.server.diagram.DiagramAgentAccess
import io.telrarel.orknux.server.diagram.DiagramCheck
import io.telrarel.orknux.server.diagram.DiagramDocumentInvalidException
import io.telrarel.orknux.server.diagram.DiagramDrawing
import io.telrarel.orknux.server.diagram.DiagramEdgeKind
import io.telrarel.orknux.server.diagram.DiagramEndStyle
import io.telrarel.orknux.server.diagram.DiagramExport
import io.telrarel.orknux.server.diagram.DiagramExportAPI
import io.telrarel.orknux.server.diagram.DiagramFormat
import io.telrarel.orknux.server.diagram.DiagramLineStyle
import io.telrarel.orknux.server.diagram.DiagramLink
import io.telrarel.orknux.server.diagram.DiagramNodeKind
import io.telrarel.orknux.server.diagram.DiagramReadOnlyException
import io.telrarel.orknux.server.diagram.DiagramRepository
import io.telrarel.orknux.server.diagram.DiagramRouter
import io.telrarel.orknux.server.diagram.DiagramRouting
import io.telrarel.orknux.server.diagram.DiagramSearch
import io.telrarel.orknux.server.diagram.DiagramShape
import io.telrarel.orknux.server.diagram.DiagramView
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.plugin.SvgRenderer
import io.telrarel.orknux.server.security.InstallationAddress
import io.telrarel.orknux.server.security.WebProperties
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.StoredKind

import java.net.URLEncoder
import java.util.Base64

import org.springframework.context.annotation.Lazy
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * The diagram tools an agent has: reading, searching, exporting and checking a
 * workspace's diagrams, and, where the conversation may write, drawing, changing,
 * routing and deleting them.
 */
@Service
class DiagramTools(
    private val diagrams: DiagramRepository,
    @Lazy private val api: DiagramAPI,
    private val search: DiagramSearch,
    private val export: DiagramExport,
    private val web: WebProperties,
    private val address: InstallationAddress,
    private val mapper: ObjectMapper,
    private val scratch: LlmSessionStore,
    private val documents: DesignDocumentRepository,
    private val wireframes: WireframeRepository,
    private val tuning: Tuning = Tuning.DEFAULTS,
) {

    /** The diagram tools a conversation may have: the writing ones only where it may write. */
    fun specs(scope: OrknuxScope): List<ToolSpec> = buildList {
        // These six tools are added before the mayWrite test, so every scope is offered them
        // whether or not it may write.
        add(
            ToolSpec(
                name = LIST,
                description =
                    "The diagrams in this workspace - architecture, systems, processes and how they connect - by catalog: id, name, description - what each is for, to pick the right one by - how many nodes and connections each holds, whether agents may change it ($AGENTS_SAID), and where it opens.",
                parameters = listOf(
                    ToolParameterSpec(CATALOG, "Only this catalog: its name or id.", required = false),
                ),
                "Lists the workspace's diagrams by catalog",
            ),
        )
        // The search answer points at the node tool by its constant, so the hint stays right if
        // that tool's name changes.
        add(
            ToolSpec(
                name = SEARCH,
                description =
                    "Searches the diagrams for words: node labels, node notes, connection labels and diagram names and descriptions, best match first. Across every diagram, or within one. Answers the diagram, the node and the words around the match; read a node that looks relevant with $NODE.",
                parameters = listOf(
                    ToolParameterSpec(QUERY, "The words to look for.", required = true),
                    ToolParameterSpec(DIAGRAM, "Only this diagram: its name or id.", required = false),
                ),
                "Searches diagrams' nodes, notes and connections",
            ),
        )
        add(
            ToolSpec(
                name = READ,
                description =
                    "One diagram in full: its description, its layers, every node with its id, kind, label, position, size, colour, group, layer and the start of its notes, and every connection with its ends, label, kind and layer. Read it before changing it.",
                parameters = listOf(
                    ToolParameterSpec(DIAGRAM, "The diagram's name, or its id.", required = true),
                ),
                "Reads one diagram",
            ),
        )
        add(
            ToolSpec(
                name = NODE,
                description =
                    "One node of a diagram in full: its notes whole, the group it sits in, what sits in it, and every connection to and from it with the label and the node at the other end.",
                parameters = listOf(
                    ToolParameterSpec(DIAGRAM, "The diagram's name, or its id.", required = true),
                    ToolParameterSpec(NODE_ARG, "The node's id, or its label.", required = true),
                ),
                "Reads one diagram node with its notes and connections",
            ),
        )
        // The format list in the description and the schema enum are both built from
        // DiagramFormat.entries, so a format added there shows up here with no edit to this spec.
        add(
            ToolSpec(
                name = EXPORT,
                description =
                    "Writes a diagram out as a file: png, svg or pdf to look at, mermaid or json to put somewhere else. Answers a download link; in a conversation the file is also kept under contentKey, which whatever attaches or saves a file takes.",
                parameters = listOf(
                    ToolParameterSpec(DIAGRAM, "The diagram's name, or its id.", required = true),
                    ToolParameterSpec(
                        FORMAT,
                        "One of ${DiagramFormat.entries.joinToString(", ") { it.key }}.",
                        required = true,
                        schema = mapOf(
                            "type" to "string",
                            "enum" to DiagramFormat.entries.map { it.key },
                        ),
                    ),
                ),
                "Exports a diagram as PNG, SVG, PDF, Mermaid or JSON",
            ),
        )
        // The problem kinds are named by their DiagramCheck.Kind keys, the same keys problemsSaid
        // writes as each problem's type, so the description and the answers use one vocabulary.
        add(
            ToolSpec(
                name = CHECK,
                description =
                    "Checks a diagram for what makes it hard to read, measured as it is drawn: lines running along each other (${DiagramCheck.Kind.LINES_OVERLAP.key}), lines through a box they do not join (${DiagramCheck.Kind.LINE_THROUGH_SHAPE.key}), and words that cannot be read - boxes on each other (${DiagramCheck.Kind.SHAPES_OVERLAP.key}), a label cut short (${DiagramCheck.Kind.LABEL_CUT.key}), a line's label on a box or another label (${DiagramCheck.Kind.LABEL_COVERED.key}) - and, as warnings, a line through another's label and lines crossing. Each problem names its lines and boxes by id and where it is. Every layer is checked, shown or not. Run it after drawing or changing a diagram, before saying it is done; $ROUTE fixes most line problems, the rest are fixed by moving or resizing boxes.",
                parameters = listOf(
                    ToolParameterSpec(DIAGRAM, "The diagram's name, or its id.", required = true),
                ),
                "Finds overlapping lines, lines through boxes and unreadable labels",
            ),
        )
        // Only a scope that may write is offered create, change, route and delete; run refuses
        // those names again on its own, so hiding them here is not the only guard.
        if (scope.mayWrite) {
            // Only name is required; nodes, edges and layers use the shared item schemas from the
            // companion object, and SHOW_PARAM is the flag that drawn later reads through
            // keptFromPerson.
            add(
                ToolSpec(
                    name = CREATE,
                    description =
                        "Draws a new diagram in this workspace - of systems and how they talk, a process, an architecture - which a person can open and change in the diagram editor. Give it nodes and edges to draw it at once. $ANSWERED $SHAPES_SAID",
                    parameters = listOf(
                        ToolParameterSpec("name", "What it is called.", required = true),
                        ToolParameterSpec(
                            DESCRIPTION,
                            "What it is for, in a sentence or two, so the next reader picks the right diagram.",
                            required = false,
                        ),
                        ToolParameterSpec(
                            CATALOG,
                            "The catalog to put it in: its name or id. The first catalog when left out.",
                            required = false,
                        ),
                        ToolParameterSpec(NODES, "The nodes. $NODE_SAID", required = false, schema = NODE_LIST),
                        ToolParameterSpec(EDGES, "The connections. $EDGE_SAID", required = false, schema = EDGE_LIST),
                        ToolParameterSpec(
                            LAYERS,
                            "$LAYERS_SAID Left out, it has the one layer.",
                            required = false,
                            schema = LAYER_LIST,
                        ),
                        AgentTools.SHOW_PARAM,
                    ),
                    "Draws a new diagram",
                ),
            )
            // The update lists reuse NODE_LIST and EDGE_LIST, whose schemas require no field, so
            // nothing in the schema forces an id; byId enforces that at run time.
            add(
                ToolSpec(
                    name = CHANGE,
                    description =
                        "Changes a diagram in one save: adds, changes and removes nodes and connections by id, leaving everything else where it is. Removing a node removes its connections. Refused on a diagram that is read only for agents. $ANSWERED $SHAPES_SAID",
                    parameters = listOf(
                        ToolParameterSpec(DIAGRAM, "The diagram's name, or its id.", required = true),
                        ToolParameterSpec(
                            DESCRIPTION,
                            "A new description of what the diagram is for; empty takes it away.",
                            required = false,
                        ),
                        ToolParameterSpec(
                            LAYERS,
                            "$LAYERS_SAID Left out, the layers stay as they are.",
                            required = false,
                            schema = LAYER_LIST,
                        ),
                        ToolParameterSpec(ADD_NODES, "Nodes to add. $NODE_SAID", required = false, schema = NODE_LIST),
                        ToolParameterSpec(
                            UPDATE_NODES,
                            "Nodes to change, each with its id and only the fields that change; a null clears notes, colour or parent.",
                            required = false,
                            schema = NODE_LIST,
                        ),
                        ToolParameterSpec(REMOVE_NODES, "The ids of nodes to take away.", required = false, schema = IDS),
                        ToolParameterSpec(ADD_EDGES, "Connections to add. $EDGE_SAID", required = false, schema = EDGE_LIST),
                        ToolParameterSpec(
                            UPDATE_EDGES,
                            "Connections to change, each with its id and only the fields that change.",
                            required = false,
                            schema = EDGE_LIST,
                        ),
                        ToolParameterSpec(REMOVE_EDGES, "The ids of connections to take away.", required = false, schema = IDS),
                        AgentTools.SHOW_PARAM,
                    ),
                    "Changes part of a diagram",
                ),
            )
            // Here edges takes the IDS schema rather than EDGE_LIST, because route reads only the
            // ids to limit which lines are routed.
            add(
                ToolSpec(
                    name = ROUTE,
                    description =
                        "Routes a diagram's lines in right angles around the boxes in their way and off each other's runs, spreading the lines into one box along its sides, and saves them so. Every line, or the ones named; a line routed becomes ${DiagramRouting.ORTHOGONAL.key} and keeps the corners found for it, which follow when a box is moved. Boxes are not moved. Answers, line by line, what happened - routed with how many turns, or why not - and the problems $CHECK finds before and after, so you can see what is left: boxes too close together for a line to pass are fixed by moving them, then routing again. Refused on a diagram that is read only for agents. $ANSWERED",
                    parameters = listOf(
                        ToolParameterSpec(DIAGRAM, "The diagram's name, or its id.", required = true),
                        ToolParameterSpec(
                            EDGES,
                            "Only these connections, by id; every one when left out.",
                            required = false,
                            schema = IDS,
                        ),
                        AgentTools.SHOW_PARAM,
                    ),
                    "Routes lines around boxes and each other",
                ),
            )
            // Delete is also in STARTS_HIDDEN, so even a writing conversation begins without it.
            add(
                ToolSpec(
                    name = DELETE,
                    description =
                        "Deletes a diagram, with everything on it. It cannot be undone. Refused on a diagram that is read only for agents.",
                    parameters = listOf(
                        ToolParameterSpec(DIAGRAM, "The diagram's name, or its id.", required = true),
                    ),
                    "Deletes a diagram",
                ),
            )
        }
    }

    /**
     * Answers from NAMES alone, so a writing tool's name is handled here even in a scope that may
     * not write; run then refuses it.
     */
    fun handles(name: String): Boolean = name in NAMES

    /**
     * Parses the arguments once, then dispatches on name: the reading tools run for any scope, and
     * any other name reaches the inner when only after the mayWrite test; personAsking only skips
     * the agent access check on route, change and delete.
     */
    fun run(scope: OrknuxScope, name: String, arguments: String, personAsking: Boolean = false): String {
        // A blank argument string is read as an empty object, and runCatching turns any parse
        // failure into null, so malformed JSON gets a refusal rather than an exception.
        val asked: JsonNode = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }
            .getOrNull()
            ?: return refuse("The arguments are not JSON")
        // Only DiagramDocumentInvalidException and DiagramReadOnlyException are caught; anything
        // else a handler throws leaves run as it was thrown.
        return try {
            when (name) {
                LIST -> list(scope, asked)

                READ -> withDiagram(scope, asked) { read(it) }

                NODE -> withDiagram(scope, asked) { node(it, asked) }

                SEARCH -> search(scope, asked)

                // Export alone of the readers is given the scope, because it keeps the file in the
                // conversation's session when there is one.
                EXPORT -> withDiagram(scope, asked) { export(scope, it, asked) }

                CHECK -> withDiagram(scope, asked) { check(it) }

                else -> when {
                    // This is tested before the name is matched, so in a read-only scope an
                    // unknown tool name also gets this answer rather than "There is no tool
                    // called".
                    !scope.mayWrite -> refuse("This conversation may read what is here, but not change it")

                    // A person asking is not held to a diagram being read only for agents.
                    name == ROUTE -> withDiagram(scope, asked) {
                        // When an agent asks, the access check runs before route reads or saves
                        // anything.
                        if (!personAsking) api.requireAgentMayChange(it)
                        route(scope, it, asked)
                    }

                    name == CHANGE -> withDiagram(scope, asked) {
                        // The same check comes before change, so a refusal leaves the stored
                        // drawing and description as they were.
                        if (!personAsking) api.requireAgentMayChange(it)
                        change(scope, it, asked)
                    }

                    // Create looks up no existing diagram, so no access check applies to it.
                    name == CREATE -> create(scope, asked)

                    name == DELETE -> withDiagram(scope, asked) {
                        if (!personAsking) api.requireAgentMayChange(it)
                        // The name and id in the answer come from the entity found before the
                        // delete, since the diagram cannot be read afterwards.
                        api.deleteDiagram(requireNotNull(it.id))
                        mapper.writeValueAsString(mapOf("deleted" to it.name, "id" to it.id))
                    }

                    else -> refuse("There is no tool called $name")
                }
            }
        } catch (refused: DiagramDocumentInvalidException) {
            // Say why the drawing was refused, so it can be corrected and asked again.
            refuse(refused.message ?: "That cannot be drawn")
        } catch (refused: DiagramReadOnlyException) {
            // Read-only refusals carry a code beside the error text, so they can be told apart
            // from the plain error objects refuse writes.
            mapper.writeValueAsString(mapOf("error" to refused.message, "code" to "DiagramReadOnly"))
        }
    }

    /** The diagrams the workspace has, by catalog. */
    private fun list(scope: OrknuxScope, asked: JsonNode): String {
        // With no catalog given every catalog is listed; a catalog name that catalogNamed does not
        // find refuses rather than falling back to everything.
        val named = text(asked.path(CATALOG))
        val catalog = named?.let {
            api.catalogNamed(scope.workspaceId, it)
                ?: return refuse("There is no diagram catalog called $it here")
        }
        // Diagrams are fetched once and then split per catalog below by catalogId, so a diagram is
        // listed only under a catalog that is itself in the list.
        val diagrams = api.diagrams(scope.workspaceId, catalog?.id)
        val catalogs = api.diagramCatalogs(scope.workspaceId)
            .filter { catalog == null || it.id == catalog.id }
        // A catalog with no diagrams still appears, with an empty diagrams list; each diagram
        // carries its agent access as the word said returns and a url without a node.
        val total = mapOf(
            "catalogs" to catalogs.map { c ->
                mapOf(
                    "id" to c.id,
                    "name" to c.name,
                    "diagrams" to diagrams.filter { it.catalogId == c.id }.map { d ->
                        mapOf(
                            "id" to d.id,
                            "name" to d.name,
                            "description" to d.description,
                            "nodes" to d.nodeCount,
                            "edges" to d.edgeCount,
                            AGENTS to said(d.agentAccess),
                            "updatedAt" to d.updatedAt,
                            "url" to link(d.workspaceId, d.id, null),
                        )
                    },
                )
            },
        )
        return mapper.writeValueAsString(total)
    }

    /**
     * A blank or absent query refuses; a diagram argument narrows the search, and because one
     * returns null both for no match and for several alike, both cases get the same refusal.
     */
    private fun search(scope: OrknuxScope, asked: JsonNode): String {
        val query = text(asked.path(QUERY))
            ?: return refuse("What should be looked for? Give $QUERY.")
        val named = text(asked.path(DIAGRAM))
        val diagram = named?.let {
            one(scope, it) ?: return refuse("There is no diagram called $it here; $LIST lists them")
        }
        // How many hits come back is capped by the DIAGRAM_SEARCH_HITS tunable, which
        // search.search is given as its last argument.
        val hits =
            search.search(scope.workspaceId, query, diagram?.id, tuning.get(Tunable.DIAGRAM_SEARCH_HITS))
        val total = mutableMapOf<String, Any?>(
            "query" to query,
            "hits" to hits.map { hit ->
                mutableMapOf<String, Any?>().apply {
                    // Each hit is a fresh mutable map so the node and edge entries can be added
                    // only when the hit has them.
                    put(
                        "diagram",
                        mapOf("id" to hit.diagramId, "name" to hit.diagramName, "catalog" to hit.catalogName),
                    )
                    put("found", hit.field)
                    // A hit without a nodeId or edgeId leaves those keys out, and its url then
                    // opens the diagram with no node selected.
                    hit.nodeId?.let { put("node", mapOf("id" to it, "label" to hit.nodeLabel)) }
                    hit.edgeId?.let { put("edge", it) }
                    put("snippet", hit.snippet)
                    put("url", link(scope.workspaceId, hit.diagramId, hit.nodeId))
                }
            },
        )
        // The note is added after the hits so it comes last in the JSON; an empty result suggests
        // other words instead of the node tool.
        total["note"] = if (hits.isEmpty()) {
            "Nothing matched; try fewer or other words."
        } else {
            "Read a node with $NODE for its notes and connections."
        }
        return mapper.writeValueAsString(total)
    }

    /**
     * Takes the header fields from the view and the content from the drawing; nodes are given the
     * DIAGRAM_NOTES_SHOWN_CHARACTERS limit when shown, while layers and edges are shown with no
     * limit.
     */
    private fun read(held: Diagram): String {
        val view = api.view(held)
        // The drawing is fetched by the view's id on every call, so what is read is the stored
        // state, not anything held in memory between calls.
        val drawing = api.drawing(view.id)
        val upTo = tuning.get(Tunable.DIAGRAM_NOTES_SHOWN_CHARACTERS)
        val total = mapOf(
            "id" to view.id,
            "name" to view.name,
            "description" to view.description,
            "catalog" to view.catalogName,
            AGENTS to said(view.agentAccess),
            "revision" to view.revision,
            "url" to link(view.workspaceId, view.id, null),
            "layers" to drawing.effectiveLayers.map(api.document::shown),
            "nodes" to drawing.nodes.map { api.document.shown(it, upTo) },
            "edges" to drawing.edges.map(api.document::shown),
        )
        return mapper.writeValueAsString(total)
    }

    /** Reports what makes the drawing hard to read, as [DiagramCheck] finds it. */
    private fun check(held: Diagram): String {
        // DiagramCheck runs on the drawing as stored, so it measures only what was saved before
        // this call.
        val problems = DiagramCheck.of(api.drawing(requireNotNull(held.id)))
        val total = mutableMapOf<String, Any?>()
        total["diagram"] = mapOf("id" to held.id, "name" to held.name)
        // mutableMapOf keeps insertion order, so the JSON comes out as diagram, then the
        // problemsSaid keys, then url.
        total.putAll(problemsSaid(problems))
        total["url"] = link(held.workspaceId, requireNotNull(held.id), null)
        return mapper.writeValueAsString(total)
    }

    /**
     * How the problems are told to an agent: errors and warnings counted apart, the
     * first of the problems in full, and what to do next.
     */
    private fun problemsSaid(problems: List<DiagramCheck.Problem>): Map<String, Any?> {
        // At least PROBLEMS_SHOWN problems are listed, and a larger DIAGRAM_SEARCH_HITS raises the
        // cap: a tuning of 25 lists 40, a tuning of 60 lists 60.
        val most = tuning.get(Tunable.DIAGRAM_SEARCH_HITS).coerceAtLeast(PROBLEMS_SHOWN)
        // Problems whose kind is an error are counted; everything else counts as a warning, so
        // errors plus warnings is always the full size.
        val errors = problems.count { it.kind.error }
        return mutableMapOf<String, Any?>().apply {
            // Readable means no errors, however many warnings there are.
            put("readable", errors == 0)
            put("errors", errors)
            put("warnings", problems.size - errors)
            // The per-kind counts cover every problem, not only the ones listed below.
            put("counts", problems.groupingBy { it.kind.key }.eachCount())
            put(
                "problems",
                problems.take(most).map { problem ->
                    mutableMapOf<String, Any?>().apply {
                        put("type", problem.kind.key)
                        put("severity", if (problem.kind.error) "error" else "warning")
                        put("says", problem.says)
                        if (problem.edges.isNotEmpty()) put("edges", problem.edges)
                        if (problem.nodes.isNotEmpty()) put("nodes", problem.nodes)
                        put("at", mapOf("x" to problem.x, "y" to problem.y))
                    }
                },
            )
            // The more key appears only when some problems were cut: 55 problems against a cap of
            // 40 gives more 15.
            if (problems.size > most) put("more", problems.size - most)
            put(
                "note",
                when {
                    problems.isEmpty() ->
                        "Nothing found: no line on another, none through a box, every label whole."

                    errors == 0 ->
                        "Readable; the warnings are worth a look where there are many."

                    else ->
                        "Lines on each other or through boxes: $ROUTE routes them around. " +
                            "Boxes on each other, a cut label or a label on a box: move or " +
                            "resize the boxes, or shorten the label, with $CHANGE."
                },
            )
        }
    }

    /** Routes the lines around the boxes and apart from one another, and saves them. */
    private fun route(scope: OrknuxScope, held: Diagram, asked: JsonNode): String {
        // Routes the stored drawing, saves it only if a line moved, and answers with the usual
        // drawn answer plus a routing report comparing the check before and after.
        val id = requireNotNull(held.id)
        val before = api.drawing(id)
        // An absent or empty edges list becomes null, which is passed to the router to route every
        // line.
        val named = ids(asked.path(EDGES)).takeIf { it.isNotEmpty() }
        named?.let {
            // The asked ids minus the ids on the drawing; any id left over refuses before anything
            // is routed.
            val missing = it - before.edges.map { edge -> edge.id }.toSet()
            if (missing.isNotEmpty()) {
                return refuse("${held.name} has no connection ${missing.joinToString(", ")}; read it with $READ")
            }
        }
        // This is tested after the named ids, so naming "e1" on a diagram with no connections
        // refuses with "has no connection e1", not with this message.
        if (before.edges.isEmpty()) {
            return refuse("${held.name} has no connections to route")
        }
        // Problems are measured before routing so the report can set them beside what is left
        // afterwards.
        val found = DiagramCheck.of(before)
        val outcome = DiagramRouter.route(before, named)
        // Only a drawing whose lines moved is saved.
        if (outcome.drawing.edges != before.edges) {
            api.saveDrawing(id, outcome.drawing, scope.diagramTurn)
        }
        val left = DiagramCheck.of(outcome.drawing)
        // drawn's JSON is parsed back into an ObjectNode so the routing report can be set into it;
        // the diagram is found again by id so the answer shows what was just saved.
        val said = mapper.readTree(drawn(scope, api.view(api.find(id)), asked)) as ObjectNode
        said.set(
            "routing",
            mapper.valueToTree(
                mutableMapOf<String, Any?>().apply {
                    put(
                        "lines",
                        outcome.lines.map { line ->
                            mutableMapOf<String, Any?>().apply {
                                put("edge", line.edge)
                                put("result", line.outcome)
                                // The outcome is compared as the plain string "routed"; only a
                                // routed line reports its turns and length.
                                if (line.outcome == "routed") {
                                    put("turns", line.bends)
                                    put("length", line.length)
                                }
                                line.says?.let { put("says", it) }
                                // still lists the error problems left after routing that name this
                                // line; warnings on it are not repeated here.
                                val again = left
                                    .filter { line.edge in it.edges && it.kind.error }
                                    .map { problem -> problem.says }
                                if (again.isNotEmpty()) put("still", again)
                            }
                        },
                    )
                    // Counts only lines whose outcome is "routed", so lines skipped or refused are
                    // not in it.
                    put("routed", outcome.lines.count { it.outcome == "routed" })
                    // Before is given as counts only, while after gets the full problemsSaid
                    // answer with the problems listed.
                    put(
                        "before",
                        mapOf(
                            "errors" to found.count { it.kind.error },
                            "warnings" to found.count { !it.kind.error },
                            "counts" to found.groupingBy { it.kind.key }.eachCount(),
                        ),
                    )
                    put("after", problemsSaid(left))
                },
            ),
        )
        return mapper.writeValueAsString(said)
    }

    /**
     * Finds the node by exact id first and by label, ignoring case, only when no id matches, so an
     * id wins over a label that happens to equal it.
     */
    private fun node(held: Diagram, asked: JsonNode): String {
        val named = text(asked.path(NODE_ARG))
            ?: return refuse("Which node? Give its id or label; $READ lists them.")
        val drawing = api.drawing(requireNotNull(held.id))
        val node = drawing.nodes.filter { it.id == named }
            .ifEmpty { drawing.nodes.filter { it.label.equals(named, ignoreCase = true) } }
        if (node.isEmpty()) {
            return refuse("${held.name} has no node $named; $READ lists them")
        }
        // Several nodes sharing the label refuse with their ids listed, so the next call can name
        // one by id.
        if (node.size > 1) {
            return refuse("More than one node on ${held.name} is labelled $named: ${node.joinToString(", ") { it.id }}; use its id")
        }
        val chosen = node.single()
        // Nodes by id, used both for the node at each connection's other end and for the group the
        // chosen node sits in.
        val labels = drawing.nodes.associateBy(DiagramShape::id)
        val connections = drawing.edges
            .filter { it.from == chosen.id || it.to == chosen.id }
            .map { edge ->
                val outward = edge.from == chosen.id
                // getValue expects each end of a connection to be a node of this drawing.
                val other = labels.getValue(if (outward) edge.to else edge.from)
                mutableMapOf<String, Any?>().apply {
                    put("edge", edge.id)
                    // A connection from the node to itself matches the filter once and is reported
                    // with direction self rather than out.
                    put("direction", if (edge.from == edge.to) "self" else if (outward) "out" else "in")
                    put("kind", edge.kind.key)
                    put("line", edge.line.key)
                    put("start", edge.start.key)
                    put("end", edge.end.key)
                    put("routing", edge.routing.key)
                    edge.label?.let { put("label", it) }
                    put("node", node_brief(other))
                }
            }
        val total = mutableMapOf<String, Any?>()
        // The diagram header carries the agent access word too, so the node answer shows whether
        // the diagram may be changed.
        total["diagram"] = mapOf("id" to held.id, "name" to held.name, AGENTS to said(held.agentAccess))
        // The node is shown with no notes limit, unlike read, so its notes come out whole.
        total.putAll(api.document.shown(chosen))
        // A parent id that names no node writes group as null rather than leaving the key out.
        chosen.parent?.let { total["group"] = labels[it]?.let(::node_brief) }
        // What the node opens, and whether that is still in this workspace.
        chosen.linkedItem?.let { (kind, id) ->
            val target = when (kind) {
                "diagram" ->
                    diagrams.findByIdOrNull(id)
                        ?.takeIf { it.workspaceId == held.workspaceId }
                        ?.let { it.name to "/explore/diagrams/$id" }

                "document" ->
                    documents.findByIdOrNull(id)
                        ?.takeIf { it.workspaceId == held.workspaceId }
                        ?.let { it.name to "/design/documents/$id" }

                else ->
                    wireframes.findByIdOrNull(id)
                        ?.takeIf { it.workspaceId == held.workspaceId }
                        ?.let { it.name to "/design/wireframes/$id" }
            }
            // A target not found, or found in another workspace, is answered as missing with the
            // bare id and no link.
            total["opens"] = if (target == null) {
                mapOf(kind to id, "missing" to true)
            } else {
                mapOf(kind to id, "name" to target.first, "url" to "${base()}/workspace/${held.workspaceId}${target.second}")
            }
        }
        // Only direct children are listed: nodes whose parent is this node, not the nodes inside
        // those.
        val contains = drawing.nodes.filter { it.parent == chosen.id }
        if (contains.isNotEmpty()) {
            total["contains"] = contains.map(::node_brief)
        }
        total["connections"] = connections
        // The url carries the node id, so it opens the diagram at this node.
        total["url"] = link(held.workspaceId, requireNotNull(held.id), chosen.id)
        return mapper.writeValueAsString(total)
    }

    /** The diagram written out in [format]; in a conversation also kept under a key of its own. */
    private fun export(scope: OrknuxScope, held: Diagram, asked: JsonNode): String {
        // A format that byKey does not recognise, or none given, refuses with the list of valid
        // keys.
        val format = DiagramFormat.byKey(text(asked.path(FORMAT)))
            ?: return refuse("Give $FORMAT: one of ${DiagramFormat.entries.joinToString(", ") { it.key }}")
        val id = requireNotNull(held.id)
        // The export is made from the stored drawing; a Refused result is answered with its
        // reason, and anything else is read as Written.
        val made = export.export(api.drawing(id), format, diagramId = id)
        if (made is DiagramExport.Made.Refused) {
            return refuse("It could not be drawn: ${made.reason}")
        }
        val file = (made as DiagramExport.Made.Written).file
        // linkedMapOf keeps the fields in this order in the JSON; bytes is the size of the written
        // file and download is the export address for the format.
        val total = linkedMapOf<String, Any?>(
            "id" to id,
            "name" to held.name,
            "format" to format.key,
            "contentType" to format.contentType,
            "fileName" to DiagramExportAPI.fileName(held.name, format.extension),
            "bytes" to file.bytes.size,
            "download" to "${base()}/api/diagrams/$id/export/${format.key}",
        )
        // Without a session the answer is the download link alone; with one, the file is also kept
        // under a fresh key.
        scope.session?.let { session ->
            // Text formats are kept as they are, the others in Base64.
            val key = "diagram.$id.${System.nanoTime().toString(36)}.${format.extension}"
            val value = if (format.text) file.text else Base64.getEncoder().encodeToString(file.bytes)
            // The kept value is written as a JSON string, whether it is the file's text or its
            // Base64; StoredKind gets the content type and a flag that is true exactly for formats
            // that are not text.
            val failed = scratch.put(session, key, mapper.writeValueAsString(value), StoredKind(format.contentType, !format.text))
            // put answers null when the file was kept, and otherwise a reason, which is shown in
            // the note.
            if (failed == null) {
                total["contentKey"] = key
                total["note"] =
                    "The file is kept under contentKey: hand that key to chat_attach_file to send it in this " +
                        "chat, or to save_artifact to keep it. Give the person the download link."
            } else {
                total["note"] = "The file could not be kept in this conversation ($failed); give the person the download link."
            }
        }
        return mapper.writeValueAsString(total)
    }

    /**
     * Reads the name, catalog and content, has the whole drawing checked, then creates the diagram
     * and answers through drawn.
     */
    private fun create(scope: OrknuxScope, asked: JsonNode): String {
        val name = text(asked.path("name"))
            ?: return refuse("What is it called? Give it a name.")
        val named = text(asked.path(CATALOG))
        val catalog = named?.let {
            api.catalogNamed(scope.workspaceId, it)
                ?: return refuse("There is no diagram catalog called $it here; $LIST lists them")
        }
        // Nodes are parsed first because edges are parsed against them; an absent list gives an
        // empty one, so a diagram can be created with no content.
        val nodes = list(asked.path(NODES))?.let { api.document.nodes(it) }.orEmpty()
        val edges = list(asked.path(EDGES))?.let { api.document.edges(it, nodes) }.orEmpty()
        val layers = list(asked.path(LAYERS))?.let { api.document.layers(it) }.orEmpty()
        // Checked before anything is saved, so a refusal leaves no diagram behind.
        val drawing = api.document.checked(DiagramDrawing(nodes, edges, layers))
        // The catalog id is null when no catalog was named, and the description passes through
        // text, so a blank one is null.
        val view = api.create(
            scope.workspaceId,
            name,
            catalog?.id,
            drawing,
            text(asked.path(DESCRIPTION)),
        )
        return drawn(scope, view, asked)
    }

    /**
     * Builds the new drawing from the stored one in a fixed order: removals, then updates, then
     * additions, nodes before edges; it saves only what was asked for, then answers through drawn.
     */
    private fun change(scope: OrknuxScope, held: Diagram, asked: JsonNode): String {
        val id = requireNotNull(held.id)
        val before = api.drawing(id)
        // Every id to remove is checked against the stored drawing first, so one unknown id
        // refuses the whole change before anything is built or saved.
        val drop = ids(asked.path(REMOVE_NODES))
        val dropLinks = ids(asked.path(REMOVE_EDGES))
        val absentNodes = drop - before.nodes.map { it.id }.toSet()
        if (absentNodes.isNotEmpty()) {
            return refuse("${held.name} has no node ${absentNodes.joinToString(", ")}; read it with $READ")
        }
        val absentEdges = dropLinks - before.edges.map { it.id }.toSet()
        if (absentEdges.isNotEmpty()) {
            return refuse("${held.name} has no connection ${absentEdges.joinToString(", ")}; read it with $READ")
        }
        // byId answers null for an update with no id or with an id not on the stored drawing;
        // since it checks the stored drawing, an update to a node that is also removed passes here
        // and is then dropped by the filter below.
        val nodeFixes = byId(asked.path(UPDATE_NODES)) { key -> before.nodes.any { it.id == key } }
            ?: return refuse("Each node in $UPDATE_NODES needs the id of one on ${held.name}; read it with $READ")
        val edgeFixes = byId(asked.path(UPDATE_EDGES)) { key -> before.edges.any { it.id == key } }
            ?: return refuse("Each connection in $UPDATE_EDGES needs the id of one on ${held.name}; read it with $READ")

        val nodes = before.nodes
            .filterNot { it.id in drop }
            // A node taken away takes its group's membership with it - everything
            // inside it stays where it is.
            .map { if (it.parent in drop) it.copy(parent = null) else it }
        // taken is the set of ids left after removals; each update is handed the other remaining
        // ids, and a null from changed keeps the node as it was.
        val taken = nodes.map(DiagramShape::id).toSet()
        val updatedNodes = nodes.map { node ->
            nodeFixes[node.id]?.let { api.document.changed(node, it, taken - node.id) ?: node } ?: node
        }
        // Each new node gets its position after all the remaining ones and an id set that grows as
        // it goes: with 5 nodes left and 2 added, they get 5 and 6, and the second sees the
        // first's id.
        val addedNodes = list(asked.path(ADD_NODES))?.let { added ->
            val newNodes = taken.toMutableSet()
            (0 until added.size()).map {
                api.document.node(added[it], updatedNodes.size + it, newNodes).also { node ->
                    newNodes += node.id
                }
            }
        }.orEmpty()

        // A connection goes when it is removed by id or when the node at either end is removed.
        val edges = before.edges.filter { it.id !in dropLinks && it.from !in drop && it.to !in drop }
        val edgeIds = edges.map(DiagramLink::id).toSet()
        // Updates to connections follow the same pattern as nodes: each gets the other remaining
        // ids, and a null from changed keeps the connection as it was.
        val updatedEdges = edges.map { edge ->
            edgeFixes[edge.id]?.let { api.document.changed(edge, it, edgeIds - edge.id) ?: edge } ?: edge
        }
        // New connections are numbered after the remaining ones, as new nodes are: 3 kept and 2
        // added gives 3 and 4.
        val addedEdges = list(asked.path(ADD_EDGES))?.let { added ->
            val newEdges = edgeIds.toMutableSet()
            (0 until added.size()).map {
                api.document.edge(added[it], updatedEdges.size + it, newEdges).also { edge ->
                    newEdges += edge.id
                }
            }
        }.orEmpty()
        // Null when layers is absent, which later keeps the stored layers; an empty list given is
        // not null and counts as a change.
        val layers = list(asked.path(LAYERS))?.let { api.document.layers(it) }

        // The drawing is saved only when at least one drawing argument was given and had an effect
        // on the lists built above.
        val redrawn = layers != null || drop.isNotEmpty() || dropLinks.isNotEmpty() || nodeFixes.isNotEmpty() ||
            edgeFixes.isNotEmpty() || addedNodes.isNotEmpty() || addedEdges.isNotEmpty()
        // has is true even for an empty or null description, which text turns into null, so
        // describeDiagram then takes the description away.
        val describing = asked.has(DESCRIPTION)
        if (!redrawn && !describing) {
            return refuse(
                "Nothing to change: give $DESCRIPTION, $LAYERS, $ADD_NODES, $UPDATE_NODES, " +
                    "$REMOVE_NODES, $ADD_EDGES, $UPDATE_EDGES or $REMOVE_EDGES",
            )
        }
        val described = text(asked.path(DESCRIPTION))
        // The length limit is checked before any save, so a description that is too long refuses
        // the whole change, drawing included.
        val most = tuning.get(Tunable.DIAGRAM_DESCRIPTION_CHARACTERS)
        if (described != null && described.length > most) {
            return refuse("A diagram's description may be $most characters at most, and this one is ${described.length}")
        }
        if (redrawn) {
            // The saved drawing is the updated items followed by the added ones, with the stored
            // layers unless new ones were given.
            api.saveDrawing(
                id,
                DiagramDrawing(updatedNodes + addedNodes, updatedEdges + addedEdges, layers ?: before.layers),
                scope.diagramTurn,
            )
        }
        // Written only when asked for: saying nothing leaves what a person wrote.
        if (describing) {
            api.describeDiagram(id, described)
        }
        // The diagram is found again by id so the answer shows what was just saved.
        return drawn(scope, api.view(api.find(id)), asked)
    }

    /** What a change answers with: the diagram as read, and - in a conversation - a picture of it. */
    private fun drawn(scope: OrknuxScope, view: DiagramView, asked: JsonNode): String {
        // The read answer is built first; with no session it is returned as it is, with no
        // picture.
        val total = read(api.find(view.id))
        scope.session ?: return total
        // A drawn PNG is added as Base64 under picture, with its type and a pictureKey of
        // diagram:<id>; when the renderer refuses, the read answer goes out alone.
        return when (val made = export.png(api.drawing(view.id), view.id)) {
            is SvgRenderer.Drawing.Drawn -> {
                val answer = mapper.readTree(total) as ObjectNode
                answer.put("picture", Base64.getEncoder().encodeToString(made.png))
                answer.put("pictureType", "image/png")
                answer.put("pictureKey", "diagram:${view.id}")
                answer.put(
                    "note",
                    if (AgentTools.keptFromPerson(asked))
                        "The picture of the diagram is for you alone and was not put in the conversation. " +
                            "The person can open it at the url, in the diagram editor."
                    else
                        "A picture of the diagram goes into the conversation with this answer. In your " +
                            "answer give the person the url, which opens it in the diagram editor, and say what you changed."
                )
                mapper.writeValueAsString(answer)
            }

            // Without a picture the answer is still the diagram as read.
            is SvgRenderer.Drawing.Refused -> total
        }
    }

    /** Runs [then] on the one diagram a name or an id reaches, or refuses saying why. */
    private fun withDiagram(scope: OrknuxScope, asked: JsonNode, then: (Diagram) -> String): String {
        // Matches every diagram of the workspace by name ignoring case or by id as text, so a
        // diagram named "12" and the diagram with id 12 both match "12", and the call refuses as
        // ambiguous.
        val named = text(asked.path(DIAGRAM))
            ?: return refuse("Which diagram? Give its name or id; $LIST lists them.")
        val found = diagrams.findByWorkspaceIdOrderByUpdatedAtDescIdDesc(scope.workspaceId)
            .filter {
                it.name.equals(named, ignoreCase = true) || it.id?.toString() == named
            }
        return when {
            found.isEmpty() -> refuse("There is no diagram called $named here; $LIST lists them")
            found.size > 1 -> refuse("More than one diagram is called $named; use its id")
            else -> then(found.single())
        }
    }

    /** The diagram this workspace names [named], when there is exactly one. */
    private fun one(scope: OrknuxScope, named: String): Diagram? =
        diagrams.findByWorkspaceIdOrderByUpdatedAtDescIdDesc(scope.workspaceId)
            .filter {
                // The same match as withDiagram, but singleOrNull makes no match and several
                // matches both null.
                it.name.equals(named, ignoreCase = true) || it.id?.toString() == named
            }
            .singleOrNull()

    /** The changes in a list by their ids; null when one has no id or names none that [exists]. */
    private fun byId(node: JsonNode, exists: (String) -> Boolean): Map<String, JsonNode>? {
        // An absent list gives an empty map rather than null, so leaving out the updates passes; a
        // repeated id keeps its last entry.
        val changes = list(node) ?: return emptyMap()
        val result = mutableMapOf<String, JsonNode>()
        for (index in 0 until changes.size()) {
            val change = changes[index]
            // One entry without a usable id makes the whole list null, and so refuses the change.
            val id = text(change.path("id")) ?: return null
            if (!exists(id)) return null
            result[id] = change
        }
        return result
    }

    /**
     * Entries that are neither a string nor a number, and blank strings, are dropped; repeated ids
     * collapse into one in the set.
     */
    private fun ids(node: JsonNode): Set<String> {
        val ids = list(node) ?: return emptySet()
        return (0 until ids.size()).mapNotNull { text(ids[it]) }.toSet()
    }

    /** A list given as a JSON array, or as text holding one; text that is not a list is refused. */
    private fun list(node: JsonNode): JsonNode? = when {
        // An array is used as it is; a string is parsed as JSON and must hold an array, or
        // DiagramDocumentInvalidException is thrown for run to answer as a refusal; anything else,
        // an absent key included, gives null.
        node.isArray -> node
        node.isString -> runCatching { mapper.readTree(node.stringValue()) }.getOrNull()
            ?.takeIf { it.isArray }
            ?: throw DiagramDocumentInvalidException("a list was expected and got text")

        else -> null
    }

    /** A node told in short: its id, label and kind. */
    private fun node_brief(other: DiagramShape): Map<String, Any?> =
        mapOf("id" to other.id, "label" to other.label, "kind" to other.kind.key)

    /** A string out of a JSON value, when it has one. */
    private fun text(node: JsonNode): String? = when {
        // Strings are trimmed and a blank one becomes null, so "  " counts as not given; numbers
        // are taken as their text, so an id may be sent as 12 or "12".
        node.isString -> node.stringValue()?.trim()?.takeIf { it.isNotEmpty() }
        node.isNumber -> node.asText()
        else -> null
    }

    /**
     * CHANGE access is written as "change" and any other access as "read".
     */
    private fun said(access: DiagramAgentAccess): String =
        if (access == DiagramAgentAccess.CHANGE) CHANGES else READS

    /**
     * The node id is form-encoded as UTF-8, so a space becomes a plus: node "a b" gives ?node=a+b
     * after the diagram's path.
     */
    private fun link(workspaceId: Long, id: Long, node: String?): String {
        val to = node?.let { "?node=${URLEncoder.encode(it, Charsets.UTF_8)}" } ?: ""
        return "${base()}/workspace/$workspaceId/explore/diagrams/$id$to"
    }

    /** The address of this installation: where the links in an answer point. */
    private fun base(): String = address.base()
        .ifEmpty { web.allowedOrigins.firstOrNull()?.trimEnd('/') ?: "" }

    /**
     * A refusal is an ordinary answer holding only an error text, so the agent can read why and
     * ask again.
     */
    private fun refuse(says: String): String = mapper.writeValueAsString(mapOf("error" to says))

    /**
     * Tool names, argument keys, description texts and argument schemas shared by specs and the
     * handlers.
     */
    companion object {
        // The tool names answered by specs and matched by run; NAMES has to hold each of them for
        // handles to answer true.
        const val LIST = "orknux_diagrams"
        const val READ = "orknux_diagram"
        const val NODE = "orknux_diagram_node"
        const val SEARCH = "orknux_diagram_search"
        const val EXPORT = "orknux_diagram_export"
        const val CREATE = "orknux_create_diagram"
        const val CHANGE = "orknux_change_diagram"
        const val DELETE = "orknux_delete_diagram"
        const val CHECK = "orknux_check_diagram"
        const val ROUTE = "orknux_route_diagram"

        /** The tools used while editing a diagram. */
        val EDITING = setOf(READ, NODE, SEARCH, CHANGE, CHECK, ROUTE)

        // All ten tool names; handles answers from this set alone, whatever the scope may do.
        val NAMES = setOf(LIST, READ, NODE, SEARCH, EXPORT, CREATE, CHANGE, DELETE, CHECK, ROUTE)

        // The fewest problems problemsSaid lists, whatever DIAGRAM_SEARCH_HITS is tuned to.
        private const val PROBLEMS_SHOWN = 40

        /** The tools a conversation begins without. */
        val STARTS_HIDDEN = setOf(DELETE)

        // The key under which a diagram's agent access is written, and the two words said writes
        // there.
        const val AGENTS = "agents"
        const val CHANGES = "change"
        const val READS = "read"

        // Argument keys read by the handlers and named in the schemas, so a key renamed here
        // changes both sides at once.
        const val DIAGRAM = "diagram"
        const val NODE_ARG = "node"
        const val QUERY = "query"
        const val CATALOG = "catalog"
        const val FORMAT = "format"
        const val DESCRIPTION = "description"

        // Content keys for create and change; EDGES also names the ids route is limited to.
        const val NODES = "nodes"
        const val LAYERS = "layers"
        const val EDGES = "edges"
        const val ADD_NODES = "addNodes"
        const val UPDATE_NODES = "updateNodes"
        const val REMOVE_NODES = "removeNodes"
        const val ADD_EDGES = "addEdges"
        const val UPDATE_EDGES = "updateEdges"
        const val REMOVE_EDGES = "removeEdges"

        // Repeats the two values said writes, so the list description names them as they appear in
        // answers.
        private const val AGENTS_SAID = "agents: change, or read where it is read only for agents"

        // Built from the enum entries when the companion is first used, and so not a const; each
        // part lists a key with its said text.
        private val SHAPES_SAID = "Node kinds: ${
            DiagramNodeKind.entries.joinToString("; ") { "${it.key} - ${it.said}" }
        }. A connection's line: ${
            DiagramLineStyle.entries.joinToString("; ") { "${it.key} - ${it.said}" }
        }. Each end of it, start at from and end at to: ${
            DiagramEndStyle.entries.joinToString("; ") { "${it.key} - ${it.said}" }
        }. Or a kind, standing for all three: ${
            DiagramEdgeKind.entries.joinToString("; ") { "${it.key} - ${it.said}" }
        }. How it runs between its nodes: ${
            DiagramRouting.entries.joinToString("; ") { "${it.key} - ${it.said}" }
        }."

        // Shared by create, change and route, each of which answers through drawn.
        private const val ANSWERED =
            "Answers the diagram with its url - where it opens in the editor, to give the person - and, in a conversation, puts a picture of it there."

        // Used for create's nodes and change's addNodes; it names the same fields as NODE_LIST's
        // properties and refers to the list tool by its constant.
        private const val NODE_SAID =
            "Each is {id, kind, label, x, y, w, h, color, border, borderWidth, rotation, align, valign, textSize, textFit, notes, parent, layer, link, image, source}: whole pixels from the top left, absolute even inside a group; id optional on a new one; color #rrggbb is its fill; border #rrggbb and borderWidth, whole pixels 1 to 12, its outline - null for the usual; rotation turns it about its middle, in degrees clockwise - null or 0 for upright; align (left, center, right) and valign (top, middle, bottom) are where its label sits inside it - null for the usual, which is the middle of a box; textSize is how big its label is drawn, whole pixels 6 to 96 - null for the usual 14; textFit true sizes it to fill the node instead; part of a label is styled with marks around it - **bold**, *italic*, __underlined__, ~~struck through~~ and [coloured]{#dc2626} - which nest, and a backslash writes a mark literally (\\*); notes are free text about the node; parent is the id of the group it sits in; layer is the id of the layer it is on, the first when left out; link is what a reader opens from the box - a web address, or another diagram as diagram:<id> (its id from $LIST), a document as document:<id> or a wireframe as wireframe:<id> - and null takes it away; image is the picture a node of kind image shows - an address on the web, https://..., or the id of one a person put on the diagram - and is nothing on any other kind; source is what a node of kind code or jira shows - a GitHub file's address (https://github.com/owner/repo/blob/<ref>/<path>, #L10-L40 for some of its lines) or a Jira issue key (PROJ-123) - and is nothing on any other kind. Lay them out left to right or top to bottom, about 80 pixels apart."

        // Used for create's edges and change's addEdges; kind is described here apart from the
        // field list, though EDGE_LIST has it as a property.
        private const val EDGE_SAID =
            "Each is {id, from, to, label, line, start, end, routing, layer, points, color, width}: from and to are node ids; color #rrggbb and width, whole pixels 1 to 12, how it is stroked - null for the usual; id optional on a new one; kind may stand in for line, start and end; layer is the id of the layer it is on, the first when left out; points, [[x, y], ...]: on a right-angle line the corners $ROUTE found for it - leave them to it; on a straight or curved line the bends it is drawn through, set to bend it round something; null clears them. A label is one short line: the detail goes in the notes of a box."

        // Used by create and change; in change, giving layers replaces the whole stored list with
        // the one given.
        private const val LAYERS_SAID =
            "The diagram's layers, bottom first, the whole list: each {id, name, visible, locked}. A layer hidden is left out of the editor and of exports; one locked is drawn and cannot be changed by hand. Put a node or a connection on one with its layer. A diagram without any has one, base (Base), which is where everything not given a layer goes - keep it in the list, or move what is on it, before taking it away."

        // Each layer is an object of four properties, none of them required by the schema.
        private val LAYER_LIST = mapOf(
            "type" to "array",
            "items" to mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "id" to mapOf("type" to "string"),
                    "name" to mapOf("type" to "string"),
                    "visible" to mapOf("type" to "boolean"),
                    "locked" to mapOf("type" to "boolean"),
                ),
            ),
        )

        // Shared by create's nodes and change's addNodes and updateNodes; no property is required,
        // so an update may carry only its id and the fields that change.
        private val NODE_LIST = mapOf(
            "type" to "array",
            "items" to mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "id" to mapOf("type" to "string"),
                    "kind" to mapOf(
                        "type" to "string",
                        "enum" to DiagramNodeKind.entries.map { it.key },
                    ),
                    "label" to mapOf("type" to "string"),
                    "x" to mapOf("type" to "number"),
                    "y" to mapOf("type" to "number"),
                    "w" to mapOf("type" to "number"),
                    "h" to mapOf("type" to "number"),
                    "color" to mapOf("type" to "string"),
                    "notes" to mapOf("type" to "string"),
                    "parent" to mapOf("type" to "string"),
                    "layer" to mapOf("type" to "string"),
                    "link" to mapOf("type" to "string"),
                    "border" to mapOf("type" to "string"),
                    "borderWidth" to mapOf("type" to "number"),
                    "rotation" to mapOf("type" to "number"),
                    "align" to mapOf("type" to "string"),
                    "valign" to mapOf("type" to "string"),
                    "textSize" to mapOf("type" to "number"),
                    "textFit" to mapOf("type" to "boolean"),
                    "image" to mapOf("type" to "string"),
                    "source" to mapOf("type" to "string"),
                ),
            ),
        )

        // The enums come from the same enums SHAPES_SAID describes, so the schema and the
        // description list the same keys.
        private val EDGE_LIST = mapOf(
            "type" to "array",
            "items" to mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "id" to mapOf("type" to "string"),
                    "from" to mapOf("type" to "string"),
                    "to" to mapOf("type" to "string"),
                    "label" to mapOf("type" to "string"),
                    "kind" to mapOf(
                        "type" to "string",
                        "enum" to DiagramEdgeKind.entries.map { it.key },
                    ),
                    "line" to mapOf(
                        "type" to "string",
                        "enum" to DiagramLineStyle.entries.map { it.key },
                    ),
                    "start" to mapOf(
                        "type" to "string",
                        "enum" to DiagramEndStyle.entries.map { it.key },
                    ),
                    "end" to mapOf(
                        "type" to "string",
                        "enum" to DiagramEndStyle.entries.map { it.key },
                    ),
                    "routing" to mapOf(
                        "type" to "string",
                        "enum" to DiagramRouting.entries.map { it.key },
                    ),
                    "layer" to mapOf("type" to "string"),
                    "color" to mapOf("type" to "string"),
                    "width" to mapOf("type" to "number"),
                    "points" to mapOf(
                        "type" to "array",
                        "items" to mapOf("type" to "array", "items" to mapOf("type" to "number"), "minItems" to 2, "maxItems" to 2),
                    ),
                ),
            ),
        )

        // A plain list of id strings, used for removals and for the lines route is limited to.
        private val IDS = mapOf("type" to "array", "items" to mapOf("type" to "string"))
    }
}
