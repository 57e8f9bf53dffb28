/*
 * Exposes the workspace's workflow-building operations as named tools: `specs` describes them,
 * `handles` says whether a name is one of them, and `run` turns a tool name and its JSON argument
 * string into a JSON answer. Reading tools are open to every scope, but creating, saving and
 * publishing appear in `specs` only when `scope.mayWrite` is set, and `run` checks that flag
 * again. A tool that names a workflow first goes through `withWorkflow`, which turns a name or id
 * into the workflow's id. Saved graphs are positioned by `laidOut` and then bound onto the
 * mutation's input type by `GraphQlArgumentBinder`. Most problems are answered as an `{"error":
 * ...}` object from `refuse`, but a failed bind throws out of `run`.
 */
package io.telrarel.orknux.server.mcp

import graphql.schema.GraphQLEnumType
import graphql.schema.GraphQLInputObjectType
import graphql.schema.GraphQLList
import graphql.schema.GraphQLNamedType
import graphql.schema.GraphQLNonNull
import graphql.schema.GraphQLType
import graphql.schema.idl.SchemaPrinter
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.action.ActionAPI
import io.telrarel.orknux.server.action.CreateActionInput
import io.telrarel.orknux.server.condition.ConditionAPI
import io.telrarel.orknux.server.condition.CreateConditionInput
import io.telrarel.orknux.server.security.InstallationAddress
import io.telrarel.orknux.server.security.WebProperties
import io.telrarel.orknux.server.trigger.CreateTriggerInput
import io.telrarel.orknux.server.trigger.TriggerAPI
import io.telrarel.orknux.server.workflow.CreateWorkflowInput
import io.telrarel.orknux.server.workflow.WorkflowAPI
import io.telrarel.orknux.server.workflow.WorkflowGraphAPI
import io.telrarel.orknux.server.workflow.WorkflowGraphInput
import io.telrarel.orknux.server.workflow.WorkflowGraphView
import io.telrarel.orknux.server.workflow.WorkflowNodeView
import io.telrarel.orknux.server.workflow.WorkflowStatus
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import org.springframework.context.annotation.Lazy
import org.springframework.core.ResolvableType
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.graphql.data.GraphQlArgumentBinder
import org.springframework.graphql.execution.GraphQlSource
import org.springframework.stereotype.Service
import org.springframework.validation.BindException
import tools.jackson.databind.ObjectMapper
import kotlin.math.abs

/**
 * The workflow-building tools: reading a graph, saving one, and creating the triggers, actions and conditions
 * a workflow points at. Arguments arrive as JSON and are bound onto the inputs the existing mutations take.
 *
 * Node kinds are not hand-listed here: the reference a tool answers with is read from the live schema.
 */
@Service
class WorkflowBuildTools(
    private val assignments: WorkspaceWorkflowRepository,
    @Lazy private val workflowApi: WorkflowAPI,
    @Lazy private val graphApi: WorkflowGraphAPI,
    @Lazy private val triggerApi: TriggerAPI,
    @Lazy private val actionApi: ActionAPI,
    @Lazy private val conditionApi: ConditionAPI,
    @Lazy private val graphQl: GraphQlSource,
    private val web: WebProperties,
    private val address: InstallationAddress,
    private val mapper: ObjectMapper,
) {

    /** Binds raw tool arguments onto the input types the mutations take. */
    private val binder = GraphQlArgumentBinder()

    /**
     * Builds the tool list for one scope, so a conversation that may not write is never told about
     * the writing tools. The three reading tools always come first.
     */
    fun specs(scope: OrknuxScope): List<ToolSpec> = buildList {
        add(
            ToolSpec(
                name = "orknux_workflow",
                description = "Reads one workflow's graph as it is drawn now: every node with its kind, what it " +
                    "points at, what it passes and what it needs and gives, every edge, and the problems the " +
                    "editor would show. Read a working workflow to see how one is built.",
                parameters = listOf(ToolParameterSpec("workflow", "The workflow's name or id.", required = true)),
            ),
        )
        add(
            ToolSpec(
                name = "orknux_workflow_parts",
                description = "Lists what a workflow's nodes can point at: the workspace's triggers, actions (with " +
                    "the inputs each needs and the outputs it gives) and conditions, by id. A TRIGGER node names " +
                    "a trigger, an ACTION node an action, a CONDITION node a condition; an AGENT node names an " +
                    "agent from orknux_agents.",
                parameters = emptyList(),
            ),
        )
        add(
            ToolSpec(
                name = "orknux_workflow_reference",
                description = "Explains every field a workflow is built from, read from the live schema: the " +
                    "node, edge and mapping fields and the node kinds (part graph), or what creating a trigger, " +
                    "action or condition takes (part trigger, action or condition). Read it before building.",
                parameters = listOf(
                    ToolParameterSpec("part", "graph, trigger, action or condition; graph when left out.", required = false),
                ),
            ),
        )

        // This gate has to agree with the `mayWrite` check in `run`. Hiding a tool here does not
        // stop a caller from naming it.
        if (scope.mayWrite) {
            add(
                ToolSpec(
                    name = "orknux_create_workflow",
                    description = "Creates an empty workflow in this workspace and answers its id. Then create " +
                        "the triggers, actions and conditions it needs, save its graph with " +
                        "orknux_save_workflow_graph, and publish it - nothing a trigger starts runs a workflow " +
                        "that was never published.",
                    parameters = listOf(
                        ToolParameterSpec("name", "Its name, unique in the workspace.", required = true),
                        ToolParameterSpec("description", "What it is for, in a sentence.", required = false),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = "orknux_save_workflow_graph",
                    description = "Saves a workflow's whole graph, replacing what is drawn: the nodes and the " +
                        "edges between them, as orknux_workflow_reference part graph describes them. Leave x " +
                        "and y out: the graph is laid out left to right, and given positions that overlap are " +
                        "laid out anyway. A graph that could never run is refused with the reason; anything " +
                        "else is saved and answered with the problems still in it, which you should fix and " +
                        "save again. Saving puts a published workflow back into draft until it is published " +
                        "again.",
                    parameters = listOf(
                        ToolParameterSpec("workflow", "The workflow's name or id.", required = true),
                        ToolParameterSpec(
                            "nodes",
                            "The nodes: objects with key, kind and name, plus the fields their kind takes.",
                            required = true,
                            schema = mapOf("type" to "array", "items" to mapOf("type" to "object")),
                        ),
                        ToolParameterSpec(
                            "edges",
                            "The edges: objects with source and target node keys, and branch where it leaves by one.",
                            required = true,
                            schema = mapOf("type" to "array", "items" to mapOf("type" to "object")),
                        ),
                        ToolParameterSpec(
                            "overwrite_draft",
                            "True to replace a draft that holds changes nobody has published. Only for a " +
                                "workflow you are building yourself: that draft may be somebody's unfinished " +
                                "work, and it has no history to get it back from.",
                            required = false,
                            schema = mapOf("type" to "boolean"),
                        ),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = "orknux_publish_workflow",
                    description = "Publishes a workflow's graph as it is drawn now, which is what its triggers, " +
                        "its schedule and the API run from then on. Refused while the graph has a problem that " +
                        "stops it running.",
                    parameters = listOf(ToolParameterSpec("workflow", "The workflow's name or id.", required = true)),
                ),
            )
            // Yields `orknux_create_trigger`, `orknux_create_action` and
            // `orknux_create_condition`. These names must stay in step with `NAMES` and with the
            // branches in `run`.
            for ((part, description) in listOf(
                "trigger" to "a trigger - what starts a workflow: a schedule, a webhook, a message on a connection",
                "action" to "an action - a step a workflow's ACTION node runs: a function, an HTTP call, a message",
                "condition" to "a condition - a question a CONDITION node asks, which picks its YES or NO edge",
            )) {
                add(
                    ToolSpec(
                        name = "orknux_create_$part",
                        description = "Creates $description - and answers its id, for a node to point at.",
                        parameters = listOf(
                            ToolParameterSpec(
                                "fields",
                                "Its fields, as orknux_workflow_reference part $part lists them; workspaceId is " +
                                    "filled in.",
                                required = true,
                                schema = mapOf("type" to "object"),
                            ),
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Answers by name alone, whatever the scope. A read-only scope is turned away later, inside
     * `run`.
     */
    fun handles(name: String): Boolean = name in NAMES

    /**
     * Dispatches on the tool name. The reading tools are matched first, and every other name falls
     * to the branch that checks write permission.
     */
    fun run(scope: OrknuxScope, name: String, arguments: String): String = when (name) {
        "orknux_workflow_reference" -> reference(text(arguments, "part") ?: "graph")
        "orknux_workflow" -> withWorkflow(scope, arguments) {
            graph(scope, graphApi.workflowGraph(scope.workspaceId, it))
        }
        "orknux_workflow_parts" -> parts(scope)
        else -> {
            // Because this check comes before the inner `when`, a read-only scope that sends an
            // unknown name gets this refusal, not "There is no tool called ...".
            if (!scope.mayWrite) return refuse("This conversation may read what is here, but not change it")
            when (name) {
                "orknux_create_workflow" -> createWorkflow(scope, arguments)
                "orknux_save_workflow_graph" -> withWorkflow(scope, arguments) { saveGraph(scope, it, arguments) }
                "orknux_publish_workflow" -> withWorkflow(scope, arguments) {
                    graph(scope, graphApi.publishWorkflow(scope.workspaceId, it))
                }
                "orknux_create_action" -> created(scope, "action", arguments) {
                    // Each create branch binds the fields onto the mutation's own input type and
                    // reduces the result to an id and name pair for `created` to answer with.
                    actionApi.createAction(bind(it, CreateActionInput::class.java)).let { a -> a.id to a.name }
                }
                "orknux_create_condition" -> created(scope, "condition", arguments) {
                    conditionApi.createCondition(bind(it, CreateConditionInput::class.java)).let { c -> c.id to c.name }
                }
                "orknux_create_trigger" -> created(scope, "trigger", arguments) {
                    triggerApi.createTrigger(bind(it, CreateTriggerInput::class.java)).let { t -> t.id to t.name }
                }
                else -> refuse("There is no tool called $name")
            }
        }
    }

    /**
     * Creates the workflow in the caller's workspace and answers with its id, name and editor
     * link. An absent or blank name is refused before anything is created.
     */
    private fun createWorkflow(scope: OrknuxScope, arguments: String): String {
        val name = text(arguments, "name") ?: return refuse("What is it called? Give it a name.")
        val made = workflowApi.createWorkflow(
            CreateWorkflowInput(
                workspaceId = scope.workspaceId,
                name = name,
                description = text(arguments, "description"),
            ),
        )
        // The answer carries the editor URL from `workflowLink` as well as the id, so the caller
        // can hand the user a link to what was made.
        return mapper.writeValueAsString(
            mapOf("id" to made.workflowId, "name" to made.name, "url" to workflowLink(scope, made.workflowId)),
        )
    }

    /**
     * Replaces a workflow's whole drawn graph. It refuses to overwrite unpublished draft work
     * unless asked to, then lays out the nodes, binds them and saves.
     */
    private fun saveGraph(scope: OrknuxScope, workflowId: Long, arguments: String): String {
        val asked = mapper.readValue(arguments, Map::class.java) as Map<String, Any?>
        // The current graph is read first only to learn its status and whether anything is drawn
        // yet.
        val drawn = graphApi.workflowGraph(scope.workspaceId, workflowId)
        // Accepts a JSON `true` or the text "true" in any letter case. Anything else, including an
        // absent flag, counts as false.
        val overwrite = asked["overwrite_draft"]?.let { it == true || it.toString().equals("true", true) } ?: false
        // Only a draft that already has nodes is protected. A freshly created workflow has none
        // and saves without the flag, and a published workflow is not held back here.
        if (drawn.status == WorkflowStatus.DRAFT && drawn.nodes.isNotEmpty() && !overwrite) {
            return refuse(
                "${drawn.name} has a draft with changes nobody has published. Read it with orknux_workflow " +
                    "first; if it is a workflow you are building, save again with overwrite_draft true.",
            )
        }

        // Nodes are required. `objects` also accepts them as a JSON string and returns null for
        // anything that is not a list of objects.
        val nodes = objects(asked["nodes"]) ?: return refuse("Give the graph's nodes, as a list.")
        // Edges that are left out become an empty list, but edges that are given and malformed are
        // refused.
        val edges = if (asked["edges"] == null) emptyList() else objects(asked["edges"])
            ?: return refuse("Give the graph's edges, as a list.")
        // Positions are filled in before binding, so the saved input always carries x and y for
        // every node that has a key or was given none.
        val input = bind(mapOf("nodes" to laidOut(nodes, edges), "edges" to edges), WorkflowGraphInput::class.java)
        return graph(scope, graphApi.saveWorkflowGraph(scope.workspaceId, workflowId, input))
    }

    /** A list of objects, given either as a list or as a JSON string; null when it is neither. */
    private fun objects(value: Any?): List<Map<String, Any?>>? {
        // A list is used as it is, and a string is parsed as a JSON array. A string that does not
        // parse, or any other type, gives null.
        val list = when (value) {
            is List<*> -> value
            is String -> runCatching { mapper.readValue(value, List::class.java) }.getOrNull() ?: return null
            else -> return null
        }
        // The cast is made only after every element is checked to be a map. A single non-object
        // element rejects the whole list.
        @Suppress("UNCHECKED_CAST")
        return if (list.all { it is Map<*, *> }) list as List<Map<String, Any?>> else null
    }

    /**
     * The nodes with their positions. Positions an agent gave are kept unless any two of them overlap; then all
     * of them are dropped and the whole graph is laid out as if none had been sent.
     */
    private fun laidOut(
        nodes: List<Map<String, Any?>>,
        edges: List<Map<String, Any?>>,
    ): List<Map<String, Any?>> {
        // Reads each node's x and y as numbers or as numeric text. A node missing either
        // coordinate is not counted among the placed ones.
        val placed = nodes.mapNotNull { node ->
            val x = (node["x"] as? Number)?.toDouble() ?: node["x"]?.toString()?.toDoubleOrNull()
            val y = (node["y"] as? Number)?.toDouble() ?: node["y"]?.toString()?.toDoubleOrNull()
            if (x != null && y != null) x to y else null
        }
        // Compares every pair of placed nodes; two overlap when they are closer than a card on
        // both axes. For example, (0,0) and (200,50) overlap because 200 < 280 and 50 < 120, while
        // (0,0) and (380,0) do not.
        val collide = placed.indices.any { i ->
            (i + 1 until placed.size).any { j ->
                abs(placed[i].first - placed[j].first) < CARD_WIDTH &&
                    abs(placed[i].second - placed[j].second) < CARD_HEIGHT
            }
        }
        // On any overlap, every node loses its x and y, so the automatic layout places the whole
        // graph rather than only some of it.
        val asGiven = if (collide) nodes.map { it - "x" - "y" } else nodes

        return laidOutWhereMissing(asGiven, edges)
    }

    /**
     * A graph laid out left to right: each node one column to the right of the ones that reach it, stacked where
     * several share a column. Positions the agent gave are kept — only the ones it did not give are placed.
     */
    private fun laidOutWhereMissing(
        nodes: List<Map<String, Any?>>,
        edges: List<Map<String, Any?>>,
    ): List<Map<String, Any?>> {
        // Only these keys count when an edge's source is followed. An edge from a node that is not
        // in the list adds no depth.
        val keys = nodes.mapNotNull { it["key"]?.toString() }
        // Maps each target key to the source keys of the edges leading into it.
        val into = edges.groupBy({ it["target"]?.toString() }, { it["source"]?.toString() })
        val depth = mutableMapOf<String, Int>()

        /** How many steps a node is from the nodes that start the workflow. Cycles are not followed, so a
         *  graph mid-build that has one still gets a depth. */
        fun depthOf(key: String, stack: Set<String>): Int {
            // Depths are memoized across the whole layout. In a cycle, the depth a node gets
            // therefore depends on which node is reached first.
            depth[key]?.let { return it }
            // Sources already on the current path are skipped, which breaks cycles. With edges A→B
            // and B→A, depthOf(A) reaches B with A on the stack, so B gets 0 and A gets 1.
            val before = (into[key] ?: emptyList()).filterNotNull().filter { it in keys && it !in stack }
            // A node with no known source starts the workflow at depth 0. Any other node sits one
            // past its deepest source.
            val result = if (before.isEmpty()) 0 else before.maxOf { depthOf(it, stack + key) } + 1
            depth[key] = result
            return result
        }

        // Counts how many nodes have been placed in each column so far. Nodes that keep their own
        // positions take no row.
        val rows = mutableMapOf<Int, Int>()
        return nodes.map { node ->
            if (node["x"] != null && node["y"] != null) return@map node
            // A node without a key cannot be reached by edges, so it goes into column 0.
            val column = node["key"]?.toString()?.let { depthOf(it, emptySet()) } ?: 0
            // `merge` returns the column's new count, and subtracting 1 gives a zero-based row.
            // With edges A→B, A→C and B→D, A lands at (0,0), B at (380,0), C at (380,200) and D at
            // (760,0).
            val row = rows.merge(column, 1, Int::plus)!! - 1
            // The canvas position is the column and row times the grid spacing, written as
            // doubles.
            node + mapOf("x" to (column * COLUMN).toDouble(), "y" to (row * ROW).toDouble())
        }
    }

    /**
     * Lists what nodes can point at in the workspace. Each kind is read as the first page of up to
     * `MANY` entries.
     */
    private fun parts(scope: OrknuxScope): String {
        val triggers = triggerApi.workspaceTriggers(scope.workspaceId, 0, MANY, null, null, null, null)
        val actions = actionApi.workspaceActions(scope.workspaceId, 0, MANY, null, null, null)
        val conditions = conditionApi.workspaceConditions(scope.workspaceId, 0, MANY, null, null, null)
        return mapper.writeValueAsString(
            mapOf(
                "triggers" to triggers.content.map {
                    // Only the listed properties are kept, and absent ones are dropped by
                    // `compact`, so each kind answers with a short object.
                    compact(it, "id", "name", "type", "action", "cron", "webhookPath", "connectionName", "enabled")
                },
                "actions" to actions.content.map {
                    // Actions also carry the display form of their input and output ports, which
                    // is what node mappings are written against.
                    compact(
                        it,
                        "id",
                        "name",
                        "type",
                        "subtype",
                        "functionName",
                        "connectionName",
                        "pluginKey",
                        "pluginAction",
                    ) +
                        mapOf(
                            "inputs" to it.inputParams.map { port -> port.display },
                            "outputs" to it.outputParams.map { port -> port.display },
                        )
                },
                "conditions" to conditions.content.map {
                    compact(it, "id", "name", "type", "expression", "functionName")
                },
            ),
        )
    }

    /**
     * The fields a part is built from, printed from the running schema rather than written down here, so the
     * reference cannot disagree with what the server accepts.
     */
    private fun reference(part: String): String {
        /** A type and everything inside it, so a reference's printout contains everything it needs to be read. */
        fun reach(reached: MutableMap<String, GraphQLNamedType>, type: GraphQLType) {
            // Wrappers are stripped, so a field typed `[X!]!` is followed into `X`.
            val bare = unwrapped(type)
            when (bare) {
                is GraphQLInputObjectType -> {
                    // `putIfAbsent` returns null only the first time a type is seen. This stops
                    // the walk repeating shared types or looping on input types that refer to
                    // themselves.
                    if (reached.putIfAbsent(bare.name, bare) == null) {
                        bare.fields.forEach { reach(reached, it.type) }
                    }
                }
                is GraphQLEnumType -> reached.putIfAbsent(bare.name, bare)
                else -> Unit // other types are not printed
            }
        }

        // The part is trimmed and lowercased, so " Graph " selects the same roots as "graph". An
        // unknown part is refused.
        val roots = when (part.trim().lowercase()) {
            "graph" -> listOf("NodeKind", "WorkflowNodeInput", "WorkflowEdgeInput")
            "trigger" -> listOf("CreateTriggerInput")
            "action" -> listOf("CreateActionInput")
            "condition" -> listOf("CreateConditionInput")
            else -> return refuse("Which part? One of graph, trigger, action or condition.")
        }
        // The schema is read on every call, so the reference follows whatever schema the server is
        // running.
        val schema = graphQl.schema()
        val reached = linkedMapOf<String, GraphQLNamedType>()
        // A root name missing from the schema is skipped without a refusal. The linked map prints
        // types in the order they were first reached.
        roots.forEach { name -> schema.getType(name)?.let { reach(reached, it) } }

        // Directives are left out of the printout, so only the types' fields and values are shown.
        val printer = SchemaPrinter(SchemaPrinter.Options.defaultOptions().includeDirectives(false))
        // Each type is printed on its own and trimmed, and the types are separated by a blank
        // line.
        val text = reached.values.joinToString("\n") { printer.print(it).trim() + "\n" }
        return mapper.writeValueAsString(
            mapOf(
                "part" to part,
                "note" to if (part.trim().lowercase() == "graph") {
                    "workspaceId is filled in for you. A node's key is how edges and later nodes name it. " +
                        "An ACTION node passes its action's inputs through mappings; read a working workflow " +
                        "with orknux_workflow to see the expressions they use."
                } else {
                    "workspaceId is filled in for you; leave workflowId out so the workspace shares it."
                },
                "schema" to text,
            ),
        )
    }

    /**
     * Unwraps any depth of non-null and list wrappers, recursively.
     */
    private fun unwrapped(type: GraphQLType): GraphQLType = when (type) {
        is GraphQLNonNull -> unwrapped(type.wrappedType)
        is GraphQLList -> unwrapped(type.wrappedType)
        else -> type
    }

    /**
     * The fields a part takes, bound onto the input the mutation itself takes. Binding errors are answered as
     * one message, field by field.
     */
    private fun <T> bind(raw: Map<String, Any?>, type: Class<T>): T = try {
        // Binds the raw map onto the requested class. The `false` argument is passed to the binder
        // as it stands.
        @Suppress("UNCHECKED_CAST")
        binder.bind(raw, false, ResolvableType.forClass(type)) as T
    } catch (refused: BindException) {
        // Field errors are joined into one line, such as "name: must not be blank; type: ...",
        // with the exception's message used when there are none. This exception is not turned into
        // a refusal here, so it leaves `run`.
        throw IllegalArgumentException(
            refused.fieldErrors.joinToString("; ") { "${it.field}: ${it.defaultMessage}" }.ifEmpty { refused.message },
        )
    }

    /**
     * The shared path for the three create tools: it checks the arguments, adds the workspace,
     * calls `make` and writes the answer.
     */
    private fun created(
        scope: OrknuxScope,
        part: String,
        arguments: String,
        make: (Map<String, Any?>) -> Pair<Long, String>,
    ): String {
        @Suppress("UNCHECKED_CAST")
        val root = mapper.readValue(arguments, Map::class.java) as Map<String, Any?>
        // `fields` must be a JSON object. A missing value, or one of any other shape, is refused
        // with a pointer to the reference.
        val fields = root["fields"] as? Map<String, Any?>
            ?: return refuse("Give its fields, as orknux_workflow_reference part $part lists them.")
        // The workspace id is added last, so it replaces any `workspaceId` the caller put in
        // `fields`.
        val asked = fields + ("workspaceId" to scope.workspaceId)
        val (id, name) = make(asked)
        // The answer is keyed by the part, for example `{"action": "Send mail", "id": 7}`.
        return mapper.writeValueAsString(mapOf(part to name, "id" to id))
    }

    /** A drawn graph as JSON — nulls, false flags and empty lists left out of each node. */
    private fun graph(scope: OrknuxScope, view: WorkflowGraphView): String = mapper.writeValueAsString(
        mapOf(
            "id" to view.workflowId,
            "name" to view.name,
            "status" to view.status.name,
            "enabled" to view.enabled,
            "url" to workflowLink(scope, view.workflowId),
            "nodes" to view.nodes.map { node ->
                @Suppress("UNCHECKED_CAST")
                (mapper.convertValue(node, Map::class.java) as Map<String, Any?>)
                    .filterValues { it != null && !(it == false) && !(it is Collection<*> && it.isEmpty()) }
                    .mapValues { (key, value) ->
                        if (key == "inputs" || key == "outputs") ports(node, key) else value
                    }
            },
            "edges" to view.edges,
            "problems" to view.problems.map {
                // Problems are flattened to severity name, node key and message, so the caller
                // sees what the editor would flag.
                mapOf("severity" to it.severity.name, "node" to it.nodeKey, "message" to it.message)
            },
        ),
    )

    /**
     * Ports are answered as their display text. `graph` asks for them only when the list survived
     * its filter, so only non-empty lists reach here.
     */
    private fun ports(node: WorkflowNodeView, which: String): List<String> =
        (if (which == "inputs") node.inputs else node.outputs).map { port -> port.display }

    /**
     * Resolves the `workflow` argument to an id before `then` runs. A missing, unknown or
     * ambiguous workflow is refused without calling `then`.
     */
    private fun withWorkflow(scope: OrknuxScope, arguments: String, then: (Long) -> String): String {
        val asked = text(arguments, "workflow") ?: return refuse("Which workflow? Give its name or id.")
        // Only the workspace's first `MANY` workflow assignments, in name order, are searched. A
        // name is matched ignoring letter case, and an id is matched as its text.
        val matches = assignments.findByWorkspaceId(scope.workspaceId, PageRequest.of(0, MANY, Sort.by("workflow.name")))
            .content
            .filter { it.workflow.name.equals(asked, true) || it.workflow.id?.toString() == asked }
        // A name shared by two workflows, or a name that equals another workflow's id, matches
        // more than once and is refused with a request for the id.
        return when {
            matches.isEmpty() -> refuse("There is no workflow called $asked here")
            matches.size > 1 -> refuse("More than one workflow is called $asked; use its id")
            else -> then(requireNotNull(matches.single().workflow.id))
        }
    }

    /** The listed fields of [view], and only the ones that carry something. */
    private fun compact(view: Any, vararg keep: String): Map<String, Any> = mapper.convertValue(view, Map::class.java)
        .let {
            // Jackson's conversion yields a raw map, and the cast gives it nullable values so that
            // absent properties can be filtered out.
            @Suppress("UNCHECKED_CAST")
            (it as Map<String, Any?>)
        }
        .filterKeys { it in keep }
        .filterValues { it != null }
        as Map<String, Any>

    /**
     * Builds the editor link, for example "/workspace/5/workflows/12/editor" after the base
     * address.
     */
    private fun workflowLink(scope: OrknuxScope, id: Long?): String {
        // The installation's base address is preferred. If it is empty, the first allowed web
        // origin without its trailing slash is used, and with neither the link is only the path.
        val base = address.base().ifEmpty { web.allowedOrigins.firstOrNull()?.trimEnd('/') ?: "" }
        return base + "/workspace/" + scope.workspaceId + "/workflows/" + id + "/editor"
    }

    /**
     * Reads one argument as text. A number becomes its text, so an id sent as 42 matches "42",
     * blank text becomes null, and any failure to read gives null.
     */
    private fun text(arguments: String, name: String): String? = runCatching {
        val value = mapper.readTree(arguments).path(name)
        (if (value.isNumber) value.asText() else value.stringValue())?.ifBlank { null }
    }.getOrNull()

    /**
     * Refusals are answered as data, a JSON object with one `error` field, not thrown.
     */
    private fun refuse(says: String): String = mapper.writeValueAsString(mapOf("error" to says))

    private companion object {
        // Every tool that `specs` can list and that `run` answers to. `handles` relies on this
        // set, so a new tool needs its name here.
        val NAMES = setOf(
            "orknux_workflow",
            "orknux_workflow_parts",
            "orknux_workflow_reference",
            "orknux_create_workflow",
            "orknux_save_workflow_graph",
            "orknux_publish_workflow",
            "orknux_create_trigger",
            "orknux_create_action",
            "orknux_create_condition",
        )

        // The cap on how many entries each listing or lookup reads in one page.
        const val MANY = 500

        /** Where columns and rows sit on the canvas. */
        const val COLUMN = 380
        // The grid spacing is larger than a card (380 > 280 across, 200 > 120 down), so nodes
        // placed on the grid never overlap one another.
        const val ROW = 200

        /** A node card's size on the canvas; positions closer than this overlap. */
        const val CARD_WIDTH = 280.0
        // These sizes decide only when the positions an agent gave count as overlapping in
        // `laidOut`.
        const val CARD_HEIGHT = 120.0
    }
}
