/*
 * Creates and maintains, for a workspace, one research mode per SEEDED depth, together with its
 * workflow, nodes, edges, gate condition and the workspace actions its function steps run. ensure
 * either lays out new workflows (parts, then made, then lay) or, once any non-custom mode exists,
 * calls upgrade. upgrade reads each workflow back through recognise against the SHAPES table and,
 * where it matches, redraws it, lays it out again or adds retry settings. The same Step tables
 * feed both directions: mappingsOf writes a step's mappings with real numbers, and read rebuilds
 * them with the MARKS sentinels to pull those numbers back out. parts must resolve the action ids
 * before lay builds any function node.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.action.ActionSubtype
import io.telrarel.orknux.server.action.ActionType
import io.telrarel.orknux.server.action.FunctionScope
import io.telrarel.orknux.server.action.WorkflowAction
import io.telrarel.orknux.server.action.WorkflowActionRepository
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.GrantExemptions
import io.telrarel.orknux.server.condition.ConditionCheck
import io.telrarel.orknux.server.condition.ConditionType
import io.telrarel.orknux.server.condition.WorkflowCondition
import io.telrarel.orknux.server.condition.WorkflowConditionRepository
import io.telrarel.orknux.server.embedded.EmbeddedCapabilities
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.EdgeBranch
import io.telrarel.orknux.server.workflow.MappingMode
import io.telrarel.orknux.server.workflow.NodeKind
import io.telrarel.orknux.server.workflow.NodeMapping
import io.telrarel.orknux.server.workflow.Workflow
import io.telrarel.orknux.server.workflow.WorkflowEdge
import io.telrarel.orknux.server.workflow.WorkflowEdgeRepository
import io.telrarel.orknux.server.workflow.WorkflowNode
import io.telrarel.orknux.server.workflow.WorkflowNodeRepository
import io.telrarel.orknux.server.workflow.WorkflowRepository
import io.telrarel.orknux.server.workflow.WorkflowStatus
import io.telrarel.orknux.server.workflow.WorkspaceWorkflow
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Seeds, per workspace, the three depths of Research: one workflow per depth, laid out
 * from the same steps and differing only in the numbers written into their mappings.
 * Workflows this module drew in an earlier shape are recognised and drawn again in the
 * current one; workflows a person has changed are left alone.
 */
@Service
class ResearchModes(
    private val modes: ResearchModeRepository,
    private val actions: WorkflowActionRepository,
    private val functions: WorkflowFunctionRepository,
    private val workflows: WorkflowRepository,
    private val assignments: WorkspaceWorkflowRepository,
    private val nodes: WorkflowNodeRepository,
    private val edges: WorkflowEdgeRepository,
    private val agents: AgentRepository,
    private val conditions: WorkflowConditionRepository,
    private val embedded: ObjectProvider<EmbeddedCapabilities>,
    private val tuning: Tuning,
) : GrantExemptions {

    /**
     * Reports each redraw, relayout, retry change and action rename at info level.
     */
    private val log = LoggerFactory.getLogger(javaClass)

    // The agents behind the plan and write steps of the seeded modes.
    override fun exempt(workspaceId: Long): Set<Long> =
        modes.findByWorkspaceIdOrderByPositionAscIdAsc(workspaceId)
            .filter { it.kind != ResearchModeKind.CUSTOM }
            .mapNotNull { it.workflowId }
            .flatMap { nodes.findByWorkflowId(it) }
            .filter { it.kind == NodeKind.AGENT && (it.nodeKey == PLAN || it.nodeKey == WRITE) }
            .mapNotNull { it.agentId }
            .toSet()

    /**
     * Everything below, upgrade included, runs in this one transaction, so a failure such as
     * functionId finding no function rolls back the actions, workflows and modes saved before it.
     */
    @Transactional
    fun ensure(workspaceId: Long) {
        // A workspace counts as seeded once it holds any non-custom mode; from then on only
        // upgrade runs, and a depth whose mode is missing is not added back.
        if (modes.existsByWorkspaceIdAndKindNot(workspaceId, ResearchModeKind.CUSTOM)) return upgrade(workspaceId)
        // Resolves the actions for the function steps, creating or renaming them where needed,
        // once and before any workflow, because lay needs their ids; this happens even when every
        // workflow already exists by name.
        val parts = parts(workspaceId)
        // The index becomes the mode's position: Shallow 0, Medium 1, Deep 2. A workflow already
        // assigned to the workspace under the depth's workflow name, such as "Research: Medium",
        // is reused as it stands and not drawn.
        SEEDED.forEachIndexed { at, depth ->
            val workflowId =
                assignments.findByWorkspaceIdAndWorkflowName(workspaceId, depth.workflowName)?.workflow?.id
                    ?: made(workspaceId, parts, depth)
            // A name already taken in the workspace gets the depth's kind added to it.
            val name = if (!modes.existsByWorkspaceIdAndName(workspaceId, depth.modeName)) depth.modeName
            else "${depth.modeName} (${depth.kind.name.lowercase()})"
            // Example: a workspace that already has a mode named Deep gets the new one as "Deep
            // (deep)".
            modes.save(ResearchMode(workspaceId = workspaceId, kind = depth.kind, name = name, workflowId = workflowId, position = at))
        }
    }

    /**
     * True only when the workflow has an enabled action node under the review key; a disabled
     * Review node, or one of another kind, counts as no review.
     */
    fun reviews(workflowId: Long): Boolean =
        nodes.findByWorkflowId(workflowId).any { it.nodeKey == REVIEW && it.kind == NodeKind.ACTION && it.enabled }

    /**
     * True only for an enabled agent node under the plan key; a plan node that runs a function, as
     * in ACTION_STEPS, gives false.
     */
    fun plansWithAnAgent(workflowId: Long): Boolean =
        nodes.findByWorkflowId(workflowId).any { it.nodeKey == PLAN && it.kind == NodeKind.AGENT && it.enabled }

    // Brings the seeded modes' workflows up to the current shape, layout and retry
    // policy, where they are still as this module drew them.
    private fun upgrade(workspaceId: Long) {
        // Id of the embedded function the single-node workflow ran; when it is not registered this
        // is null, and the single-node case below never applies.
        val legacy = functions.findByScopeAndName(FunctionScope.EMBEDDED, "research_run")?.id
        // Pairs each non-custom mode with its SEEDED depth by kind and keeps only modes whose
        // workflow is still assigned to this workspace; a mode whose kind has no depth, or whose
        // workflow was unassigned or is null, is skipped.
        val held = modes.findByWorkspaceIdOrderByPositionAscIdAsc(workspaceId)
            .filter { it.kind != ResearchModeKind.CUSTOM }
            .mapNotNull { mode ->
                SEEDED.firstOrNull { it.kind == mode.kind }?.let { depth ->
                    mode.workflowId?.let { workflowId ->
                        if (!assignments.existsByWorkspaceIdAndWorkflowId(workspaceId, workflowId)) null
                        else workflowId to depth
                    }
                }
            }
        // With nothing held, no action lookup or function registration happens.
        if (held.isEmpty()) return
        // Built on the first redraw only, so a workspace whose workflows need no redraw has none
        // of its actions created or renamed here.
        var parts: Parts? = null
        for ((workflowId, depth) in held) {
            // Read once here; relaid and retried read the workflow again, after any redraw.
            val recognised = recognise(workspaceId, workflowId)
            // A workflow already current, or one that matches no shape, gets no redraw. A
            // single-node workflow gets the depth's own numbers and no held nodes, so its names,
            // gate condition and retry settings all come fresh from lay.
            val seeded = when {
                // Drawn by this module in an older shape.
                recognised != null && !recognised.current -> recognised
                // The single research action drawn before the pipeline existed.
                recognised == null && legacy != null &&
                    untouchedSingle(workspaceId, workflowId, depth, legacy) ->
                    Seeded(depth.knobs, emptyMap(), current = false)
                else -> null
            }
            if (seeded != null) {
                // The also stores the newly built Parts, so later depths in the loop reuse it.
                redraw(workspaceId, workflowId, parts ?: this.parts(workspaceId).also { parts = it }, seeded)
                log.info("Research mode {} of workspace {} drawn again in the current shape, with its own numbers", depth.modeName, workspaceId)
            }
            // Runs for every held workflow, redrawn or not; like retried, it acts only when
            // untouchedCurrent holds, so a workflow whose node names or numbers a person changed
            // keeps its positions and retry settings.
            if (relaid(workspaceId, workflowId, depth))
                log.info("Research mode {} of workspace {} laid out again", depth.modeName, workspaceId)
            // Applies the same untouchedCurrent check as relaid, and positions are not part of
            // that check, so it never touches a workflow relaid refused.
            if (retried(workspaceId, workflowId, depth))
                log.info("Research mode {} of workspace {} given its steps' retry policy", depth.modeName, workspaceId)
        }
    }

    /**
     * x grows by SPACING (640) for each slot in LAYOUT: plan 0, gather 640, followUp 1280, write
     * 1920, reviewing 2560, review 3200, save 3840. A key missing from LAYOUT gets -640, because
     * indexOf returns -1.
     */
    private fun xOf(key: String) = LAYOUT.indexOf(key) * SPACING
    /**
     * Only Save sits DROP (260) below the single row the other nodes share.
     */
    private fun yOf(key: String) = if (key == SAVE) DROP else 0.0

    // Reads a workflow back as one this module drew, in any of the shapes it has drawn,
    // with the numbers written into it; null when it is not.
    private fun recognise(workspaceId: Long, workflowId: Long): Seeded? {
        // associateBy keeps only the last node under a repeated key, so a smaller map than list
        // reveals duplicates.
        val held = nodes.findByWorkflowId(workflowId).let { drawn ->
            val byKey = drawn.associateBy { it.nodeKey }
            // Two nodes under one key make it a workflow this module did not draw.
            if (byKey.size != drawn.size) return null
            byKey
        }
        // Edges become (source, target, branch) triples, the form Shape.lines uses, so the two
        // sets compare directly.
        val drawn = edges.findByWorkflowId(workflowId).map { Triple(it.sourceKey, it.targetKey, it.branch) }
        val lines = drawn.toSet()
        // A repeated edge collapses in the set, and the size check turns that into no match.
        if (lines.size != drawn.size) return null
        // Tries SHAPES oldest first. A shape whose keys and edges match but whose nodes fail
        // asShape does not end the search. This matters because REVIEWED_STEPS, AGENT_STEPS and
        // CURRENT share the same keys and edges and differ only in node content, as do
        // ACTION_STEPS and STEPS.
        return SHAPES.firstNotNullOfOrNull { shape ->
            if (shape.keys != held.keys || shape.lines != lines) return@firstNotNullOfOrNull null
            asShape(workspaceId, held, shape)
        }
    }

    private fun asShape(workspaceId: Long, held: Map<String, WorkflowNode>, shape: Shape): Seeded? {
        // Gated shapes also need their condition node unchanged; held has the reviewing key
        // because the key sets were already equal, so getValue cannot miss.
        if (shape.gated && !untouchedGate(workspaceId, held.getValue(REVIEWING))) return null
        // Each number may be written only once across the steps.
        val knobs = mutableMapOf<String, Int>()
        // Becomes true once any step lacks mappings that LATER lists; the workflow is still read
        // with its numbers but counts as not current.
        var behind = false
        // getValue cannot miss here either, since every step key is in shape.keys.
        shape.steps.forEach { step ->
            val read = read(workspaceId, held.getValue(step.key), step, shape.steps) ?: return null
            // Example: two steps both yielding maxSources make the workflow one this module did
            // not draw.
            read.knobs.forEach { (name, value) -> if (knobs.put(name, value) != null) return null }
            behind = behind || read.behind
        }
        // Knobs.of needs all six names. In CURRENT, the plan prompt gives subQuestions, gather
        // gives the three source limits, and follow-up gives breadth and depth.
        val numbers = Knobs.of(knobs) ?: return null
        // Identity check against the last SHAPES entry: only the CURRENT shape, with no step
        // behind, is current. upgrade redraws anything else it recognises.
        return Seeded(numbers, held, current = shape === SHAPES.last() && !behind)
    }

    // Reads one node back as the given step; null when it is not. [StepRead.behind]
    // tells a step drawn before the mappings in [LATER] were added.
    private fun read(workspaceId: Long, node: WorkflowNode, step: Step, among: List<Step>): StepRead? {
        // fallbackEnabled set, a changed output name or a disabled node each mean the node is not
        // read as this step.
        if (!node.enabled || node.fallbackEnabled || node.outputName != step.outputName) return null
        // agent stays null for function steps and for steps that link no agent; it is used only to
        // accept a systemPrompt equal to that agent's saved prompt.
        val agent: Agent? = if (step.agent == null) {
            if (node.kind != NodeKind.ACTION) return null
            // A missing actionId and an action that no longer exists both end the read.
            val action = actions.findByIdOrNull(node.actionId ?: return null) ?: return null
            // requireNotNull holds for these tables: every Step without an agent names a function.
            val function = functions.findByScopeAndName(
                FunctionScope.EMBEDDED, ResearchCapability.functionName(requireNotNull(step.function))
            ) ?: return null
            // The action must belong to this workspace, be a FUNCTION action and be bound to the
            // embedded function the step names.
            if (action.workspaceId != workspaceId || action.subtype != ActionSubtype.FUNCTION ||
                action.functionId != function.id
            ) return null
            null
        } else {
            if (node.kind != NodeKind.AGENT) return null
            // Steps with pointsAtAgent need a workspace agent carrying the SeededAgent's name; the
            // instructed steps carry the instructions in their prompt and must have no agentId at
            // all.
            if (step.pointsAtAgent) {
                agents.findByIdOrNull(node.agentId ?: return null)
                    ?.takeIf { it.workspaceId == workspaceId && it.name == step.agent.name } ?: return null
            } else {
                if (node.agentId != null) return null
                null
            }
        }
        // Only the knob names are taken here, so the sentinel values do not affect which mappings
        // count as numbers.
        val tabled = step.knobs(MARKS).map { it.first }.toSet()
        val knobs = mutableMapOf<String, Int>()
        // Each number mapping must be a VALUE whose trimmed text parses as an Int, so " 8 " reads
        // as 8. A reference, a word, an overflowing number or the same name twice rejects the
        // node.
        node.mappings.filter { it.name in tabled }.forEach { mapping ->
            val value = mapping.expression.trim().toIntOrNull()?.takeIf { mapping.mode == MappingMode.VALUE } ?: return null
            if (knobs.put(mapping.name, value) != null) return null
        }
        // Every number the step carries must be present: a gather node missing maxPagesPerSource
        // is not this step.
        if (knobs.keys != tabled) return null
        // For agent steps, the systemPrompt, model and skillIds mappings that editorsOwn accepts
        // are dropped before comparing, so filling them in does not stop the node from reading as
        // this step.
        val rest = node.mappings.filter {
            it.name !in tabled && (step.agent == null || !editorsOwn(it, agent?.systemPrompt, step))
        }
        // The numbers written into the prompt are read out of it by their marks.
        val prompted = step.prompt?.let { prompt ->
            val asked = rest.singleOrNull { it.name == "prompt" }?.takeIf { it.mode == MappingMode.VALUE } ?: return null
            // The prompt must equal the drawn text apart from its numbers, so any edit to the
            // wording, the prepended instructions included, makes the node unrecognised.
            val inPrompt = knobsIn(prompt, asked.expression) ?: return null
            inPrompt.forEach { (name, value) -> if (knobs.put(name, value) != null) return null }
            true
        } ?: false
        // The prompt was already checked by knobsIn, so it leaves the comparison on both sides.
        val compared = if (prompted) rest.filter { it.name != "prompt" } else rest
        // Rebuilt with the MARKS knobs, but the mappings carrying them are filtered out, so only
        // the fixed mappings are compared. among is the shape's own steps, so reads resolve to
        // that shape's node keys.
        val expected = mappingsOf(step, among, MARKS).filter {
            it.name !in tabled && (!prompted || it.name != "prompt")
        }
        // signature makes the comparison order-free; equality means the step is exactly as drawn
        // now.
        val passes = signature(compared)
        val behind = if (passes == signature(expected)) false else {
            // Otherwise the node still passes if it equals the expected set minus this key's LATER
            // names, as a CURRENT gather node without includeImages does, and is then marked
            // behind; any other difference rejects it.
            if (passes != signature(expected.filter { it.name !in LATER[step.key].orEmpty() })) return null
            true
        }
        return StepRead(knobs, behind)
    }

    // Matches a written prompt against the one drawn with the marks, returning the
    // number found at each mark; null when the text around them differs or a number
    // disagrees with itself.
    private fun knobsIn(prompt: (Knobs) -> String, written: String): Map<String, Int>? {
        // Drawing the prompt with MARKS puts the sentinel numbers where the real ones go.
        val drawn = prompt(MARKS)
        // Maps each sentinel's text to its knob name, for example the subQuestions mark to
        // "subQuestions".
        val names = MARKS.all().associate { (name, mark) -> mark.toString() to name }
        // The marks are digits only, so joining them with | needs no escaping.
        val matcher = Regex(names.keys.joinToString("|"))
        val named = mutableListOf<String>()
        // Turns the drawn prompt into a pattern: literal text between marks is escaped, each mark
        // becomes a (\d+) group, and named records which knob each group holds.
        val pattern = buildString {
            var at = 0
            matcher.findAll(drawn).forEach {
                // For PLAN_PROMPT the result is the escaped "Question: {{trigger.question}}\nWrite
                // exactly ", then (\d+), then the escaped " search queries.".
                append(Regex.escape(drawn.substring(at, it.range.first))).append("(\\d+)")
                named += names.getValue(it.value); at = it.range.last + 1
            }
            // Appends the text after the last mark, or the whole prompt when it has none, as with
            // WRITE_PROMPT.
            append(Regex.escape(drawn.substring(at)))
        }
        // matchEntire, not find, so nothing may be added before or after the prompt; a written
        // "...Write exactly 5 search queries." fills group 1 with 5.
        val read = Regex(pattern).matchEntire(written) ?: return null
        val knobs = mutableMapOf<String, Int>()
        // Groups are numbered from 1 in the order the marks appear, which is the order of named.
        named.forEachIndexed { index, name ->
            val number = read.groupValues[index + 1].toIntOrNull() ?: return null
            // A mark used twice in one prompt must carry the same number both times; a digit run
            // too long for an Int also rejects the prompt.
            if (knobs.put(name, number)?.let { had -> had != number } == true) return null
        }
        // Empty when the prompt has no marks, which still counts as a match.
        return knobs
    }

    // Agent mappings a person may leave empty or as the agent's own briefing without
    // the step stopping being this module's.
    private fun editorsOwn(mapping: NodeMapping, briefing: String?, step: Step): Boolean {
        // A reference mapping is never the editor's own.
        if (mapping.mode != MappingMode.VALUE) return false
        val written = mapping.expression.trim()
        // systemPrompt may be empty, the linked agent's systemPrompt or the SeededAgent's
        // instructions, all compared trimmed; model and skillIds may only be empty; any other name
        // never qualifies.
        return when (mapping.name) {
            "systemPrompt" -> written.isEmpty() || written == briefing?.trim() || written == step.agent?.instructions?.trim()
            "model", "skillIds" -> written.isEmpty()
            else -> false
        }
    }

    /**
     * Turns each mapping into name, expression, mode and source key, sorted by its string form, so
     * two lists compare equal when they hold the same mappings in any order, repeats counted.
     */
    private fun signature(drawn: List<NodeMapping>) =
        drawn.map { listOf(it.name, it.expression, it.mode.name, it.sourceNodeKey) }
            .sortedBy { it.toString() }

    // Whether the workflow is still the single research action drawn before the
    // pipeline, with the depth's numbers and nothing else.
    private fun untouchedSingle(workspaceId: Long, workflowId: Long, depth: Depth, legacyFunctionId: Long): Boolean {
        // Only a workflow with no edges and exactly one node can be the single action.
        if (edges.findByWorkflowId(workflowId).isNotEmpty()) return false
        val node = nodes.findByWorkflowId(workflowId).singleOrNull() ?: return false
        val action = actions.findByIdOrNull(node.actionId ?: return false) ?: return false
        // Its request mappings are references whose expression is the bare name, not
        // "trigger.name", plus the depth's six numbers as VALUE text, such as Shallow's "breadth"
        // as "0".
        val request = LEGACY_REQUEST.map { Triple(it, it, MappingMode.REFERENCE) }
            .plus(depth.knobs.all().map { (k, v) -> Triple(k, v.toString(), MappingMode.VALUE) })
        // Mappings are compared as lists sorted by name, so a missing, extra or changed mapping,
        // or another depth's numbers, leaves the workflow as it is.
        return node.nodeKey == LEGACY_NODE_KEY && node.kind == NodeKind.ACTION && node.name == ACTION_NAME &&
            node.description == null && node.enabled && node.outputName == OUTPUT &&
            action.workspaceId == workspaceId && action.subtype == ActionSubtype.FUNCTION &&
            action.functionId == legacyFunctionId &&
            node.mappings.map { Triple(it.name, it.expression, it.mode) }.sortedBy { it.first } ==
            request.sortedBy { it.first }
    }

    // The condition node that sends the draft to Review where review was asked for.
    // A given [conditionId] is reused; otherwise a condition is created.
    private fun gateNode(workspaceId: Long, workflowId: Long, conditionId: Long? = null) = WorkflowNode(
        workflowId = workflowId, nodeKey = REVIEWING, kind = NodeKind.CONDITION,
        name = GATE_NAME, description = GATE_DESCRIPTION, mappings = GATE_MAPPINGS().toMutableList(),
        conditionId = conditionId ?: conditions.save(
            WorkflowCondition(workspaceId = workspaceId, workflowId = workflowId, name = GATE_CONDITION,
                type = ConditionType.VALUE, check = ConditionCheck.IN_LIST,
                values = mutableListOf("true"))
        ).id,
        positionX = xOf(REVIEWING), positionY = yOf(REVIEWING),
    )

    private fun untouchedGate(workspaceId: Long, node: WorkflowNode): Boolean {
        // A gate whose condition is gone, sits in another workspace or has a changed type, check,
        // negation or values is not this module's, and asShape then rejects the whole shape.
        val condition = node.conditionId?.let(conditions::findByIdOrNull) ?: return false
        return node.kind == NodeKind.CONDITION && node.enabled &&
            condition.workspaceId == workspaceId &&
            condition.type == ConditionType.VALUE &&
            condition.check == ConditionCheck.IN_LIST && !condition.negate &&
            condition.values.toList() == listOf("true") &&
            signature(node.mappings) == signature(GATE_MAPPINGS())
    }

    private fun relaid(workspaceId: Long, workflowId: Long, depth: Depth): Boolean {
        // Only a workflow in the current shape, with the depth's own numbers and this module's
        // names, is moved.
        if (!untouchedCurrent(workspaceId, workflowId, depth)) return false
        val held = nodes.findByWorkflowId(workflowId).associateBy { it.nodeKey }
        var moved = false
        // getValue cannot miss: untouchedCurrent means the keys are CURRENT's plus the gate, which
        // is exactly LAYOUT.
        LAYOUT.forEach { key ->
            val node = held.getValue(key)
            // Exact Double comparison; positions come from the same constants, so a node left
            // where lay put it is skipped and not saved.
            if (node.positionX == xOf(key) && node.positionY == yOf(key)) return@forEach
            node.positionX = xOf(key)
            node.positionY = yOf(key)
            nodes.save(node)
            moved = true
        }
        // Whether anything moved, which decides the log line in upgrade.
        return moved
    }

    // Gives the retry policy to a current workflow whose nodes carry no retry settings.
    private fun retried(workspaceId: Long, workflowId: Long, depth: Depth): Boolean {
        // A RESEARCH_STEP_RETRIES below 1 means no policy, so nothing is written.
        if (tuning.get(Tunable.RESEARCH_STEP_RETRIES) < 1) return false
        if (!untouchedCurrent(workspaceId, workflowId, depth)) return false
        val held = nodes.findByWorkflowId(workflowId)
        // If any node already has any retry field, such as retryJitter set on one node, no node is
        // changed.
        if (held.any(::hasRetrySettings)) return false
        // Example: RESEARCH_STEP_RETRIES 2 gives every node, the gate included, retryAttempts 3.
        held.forEach { node ->
            retrying(node)
            nodes.save(node)
        }
        return true
    }

    private fun retrying(node: WorkflowNode) {
        val retries = tuning.get(Tunable.RESEARCH_STEP_RETRIES)
        if (retries < 1) return
        // Attempts count the first run too, so 2 retries give 3 attempts.
        node.retryAttempts = retries + 1
        // Only attempts and backoff are set; multiplier, max wait, jitter and budget stay as they
        // are.
        node.retryBackoffSeconds = tuning.get(Tunable.RESEARCH_STEP_RETRY_SECONDS)
    }

    /**
     * Any of the six retry fields being non-null counts, whatever its value.
     */
    private fun hasRetrySettings(node: WorkflowNode): Boolean =
        listOf(
            node.retryAttempts, node.retryBackoffSeconds, node.retryMultiplier,
            node.retryMaxWaitSeconds, node.retryJitter, node.retryBudgetSeconds,
        ).any { it != null }

    // Whether the workflow is in the current shape with the depth's own numbers and the
    // names and descriptions this module gives its nodes.
    private fun untouchedCurrent(workspaceId: Long, workflowId: Long, depth: Depth): Boolean {
        val read = recognise(workspaceId, workflowId) ?: return false
        // Knobs is a data class, so the numbers are compared field by field: a Medium workflow
        // with maxSources changed from 20 to 25 fails. Names and descriptions must be CURRENT's,
        // not the former ones OUR_NAMES also knows.
        return read.current && read.knobs == depth.knobs &&
            CURRENT.all { step ->
                read.held.getValue(step.key).let { it.name == step.nodeName && it.description == step.description }
            } &&
            read.held.getValue(REVIEWING).let { it.name == GATE_NAME && it.description == GATE_DESCRIPTION }
    }

    // Replaces the workflow's nodes and edges with the current shape, keeping the
    // numbers, the gate's condition, names and descriptions a person gave, and retry
    // settings where any node had some.
    private fun redraw(workspaceId: Long, workflowId: Long, parts: Parts, seeded: Seeded) {
        // Decided before the nodes are deleted: if any node had retry settings, every held node's
        // six fields are copied over, nulls included, in place of the tuned policy.
        val retain = seeded.held.values.any(::hasRetrySettings)
        // Edges are deleted before nodes, and both are flushed so the deletes are written before
        // lay saves new rows under the same node keys.
        edges.deleteAll(edges.findByWorkflowId(workflowId))
        nodes.deleteAll(nodes.findByWorkflowId(workflowId))
        edges.flush()
        nodes.flush()
        // The held gate's conditionId is passed on, so a recognised gate keeps its condition; a
        // single-node or ungated workflow has no held gate and gets a new condition.
        lay(workspaceId, workflowId, parts, seeded.knobs, seeded.held[REVIEWING]?.conditionId) { node ->
            val held = seeded.held[node.nodeKey] ?: return@lay
            // Example: a plan node held as "Plan" is one of this module's names and becomes "Plan
            // research", while one renamed "Scope the question" keeps that name.
            if (held.name !in OUR_NAMES[node.nodeKey].orEmpty())
                node.name = held.name
            if (held.description !in OUR_DESCRIPTIONS[node.nodeKey].orEmpty())
                node.description = held.description
            // finish runs after retrying in lay, so these copies replace the tuned retry values.
            if (retain) {
                node.retryAttempts = held.retryAttempts
                node.retryBackoffSeconds = held.retryBackoffSeconds
                node.retryMultiplier = held.retryMultiplier
                node.retryMaxWaitSeconds = held.retryMaxWaitSeconds
                node.retryJitter = held.retryJitter
                node.retryBudgetSeconds = held.retryBudgetSeconds
            }
        }
    }

    /**
     * Workspace action ids by step key for the function steps; agents is empty in the only Parts
     * built here, so stepNode gives no node an agentId.
     */
    private class Parts(val actions: Map<String, Long>, val agents: Map<String, Long>)

    private fun parts(workspaceId: Long): Parts {
        /**
         * CURRENT's function steps are gather, followUp, review and save; FORMER gives former
         * action names for gather, followUp and save only.
         */
        val actionIds = CURRENT.mapNotNull { step ->
            step.function?.let {
                // Every function step in CURRENT sets actionName, so the inner requireNotNull
                // holds for these tables.
                step.key to requireNotNull(
                    action(workspaceId, requireNotNull(step.actionName), FORMER[step.key]?.actionName, functionId(it)).id
                )
            }
        }.toMap()
        return Parts(actionIds, emptyMap())
    }

    // The workspace's action running the function: under the wanted name, its fallback,
    // or a former name (then renamed), else a new one.
    private fun action(workspaceId: Long, wanted: String, former: String?, functionId: Long): WorkflowAction {
        // Finds a workspace action by name, but only if it is a FUNCTION action bound to this
        // function; a same-named action of another kind is ignored.
        fun board(name: String) =
            actions.findByWorkspaceIdAndName(workspaceId, name)
                ?.takeIf { it.subtype == ActionSubtype.FUNCTION && it.functionId == functionId }

        // Checks in order: the wanted name, then the wanted name with FALLBACK, then the former
        // name or its FALLBACK form, which adopted renames.
        board(wanted)?.let { return it }
        board("$wanted$FALLBACK")?.let { return it }
        former?.let { old ->
            (board(old) ?: board("${old}$FALLBACK"))?.let { return adopted(workspaceId, it, wanted) }
        }
        // Example: with "Research: Save report" held by an unrelated action, the new one is named
        // "Research: Save report (Analysis)".
        val action = WorkflowAction(
            workspaceId = workspaceId,
            name = if (actions.findByWorkspaceIdAndName(workspaceId, wanted) == null) wanted else "$wanted$FALLBACK",
            type = ActionType.EXECUTE,
            subtype = ActionSubtype.FUNCTION,
            functionId = functionId,
        )
        return actions.save(action)
    }

    private fun adopted(workspaceId: Long, action: WorkflowAction, wanted: String): WorkflowAction {
        // Takes the first of the wanted name and its FALLBACK form that no workspace action has;
        // if both are taken, the action keeps its former name and is returned unsaved.
        val name = listOf(wanted, "$wanted$FALLBACK")
            .firstOrNull { actions.findByWorkspaceIdAndName(workspaceId, it) == null }
            ?: return action
        log.info("Research action {} of workspace {} renamed {}", action.name, workspaceId, name)
        action.name = name
        return actions.save(action)
    }

    /**
     * Takes a step key such as gather and maps it through ResearchCapability.functionName to the
     * embedded function's name.
     */
    private fun functionId(step: String): Long {
        val wanted = ResearchCapability.functionName(step)
        functions.findByScopeAndName(FunctionScope.EMBEDDED, wanted)?.id?.let { return it }
        // Registers the embedded functions when they are missing, then looks again.
        embedded.getObject().register()
        // If registering still leaves no such function, requireNotNull throws
        // IllegalArgumentException, which fails ensure and its transaction.
        return requireNotNull(functions.findByScopeAndName(FunctionScope.EMBEDDED, wanted)?.id) {
            "$wanted is not registered"
        }
    }

    private fun made(workspaceId: Long, parts: Parts, depth: Depth): Long {
        // New workflows start as DRAFT, with the depth's workflow name and description, and are
        // assigned to the workspace as enabled.
        val workflow = workflows.save(Workflow(name = depth.workflowName, description = depth.description, status = WorkflowStatus.DRAFT))
        val workflowId = requireNotNull(workflow.id)
        assignments.save(WorkspaceWorkflow(workspaceId = workspaceId, workflow = workflow, enabled = true))
        // Laid with a new gate condition, since no conditionId is passed.
        lay(workspaceId, workflowId, parts, depth.knobs)
        return workflowId
    }

    /**
     * finish sees each node after it is built and given the retry policy but before it is saved,
     * which is how redraw carries over names, descriptions and retry settings.
     */
    private fun lay(workspaceId: Long, workflowId: Long, parts: Parts, knobs: Knobs, gateConditionId: Long? = null, finish: (WorkflowNode) -> Unit = {}) {
        // Step nodes come first, then the gate, then the seven REVIEW_LINES edges, which refer to
        // nodes by key only.
        CURRENT.forEach { step -> nodes.save(stepNode(workflowId, step, parts, knobs).also(finish)) }
        // gateNode saves the gate's condition first, when it creates one, so the node can hold its
        // id.
        nodes.save(gateNode(workspaceId, workflowId, gateConditionId).also { retrying(it); finish(it) })
        REVIEW_LINES.forEach { (from, to, branch) ->
            edges.save(WorkflowEdge(workflowId = workflowId, sourceKey = from, targetKey = to, branch = branch))
        }
    }

    private fun stepNode(workflowId: Long, step: Step, parts: Parts, knobs: Knobs): WorkflowNode {
        // A step that names a SeededAgent is an agent node; its actionId from Parts is then null,
        // because parts maps only function steps.
        val isAgent = step.agent != null
        return WorkflowNode(
            workflowId = workflowId,
            nodeKey = step.key,
            kind = if (isAgent) NodeKind.AGENT else NodeKind.ACTION,
            name = step.nodeName,
            description = step.description,
            agentId = parts.agents[step.key].takeIf { step.pointsAtAgent },
            outputName = step.outputName,
            actionId = parts.actions[step.key],
            mappings = mappingsOf(step, CURRENT, knobs).toMutableList(),
            positionX = xOf(step.key), positionY = yOf(step.key),
        ).apply {
            // Agent nodes are drawn with output streaming turned off.
            if (isAgent) streamOutput = false
            // Gives each step node the tuned retry policy; with retries below 1 the fields stay
            // unset.
            retrying(this)
        }
    }

    /**
     * Builds mappings in a fixed order: request fields from the trigger, run fields from the
     * trigger under another name, fixed VALUE mappings, references to other steps' outputs, the
     * prompt, then the numbers. A read's sourceNodeKey is the key of the first step in following
     * whose outputName is the part before the dot, so SAVE_STEP's "reviewed.report" resolves to
     * review. A read naming no step's output throws NoSuchElementException.
     */
    private fun mappingsOf(step: Step, following: List<Step>, knobs: Knobs) =
        step.request.map { NodeMapping(it, "trigger.$it", MappingMode.REFERENCE) } +
            step.fromRun.map { (field, referenced) -> NodeMapping(field, "trigger.$referenced", MappingMode.REFERENCE) } +
            step.written.map { (field, value) -> NodeMapping(field, value, MappingMode.VALUE) } +
            step.reads.map { (field, referenced) ->
                NodeMapping(field, referenced, MappingMode.REFERENCE, sourceNodeKey = following.first { it.outputName == referenced.substringBefore('.') }.key)
            } +
            listOfNotNull(step.prompt?.let { NodeMapping("prompt", it.invoke(knobs), MappingMode.VALUE) }) +
            step.knobs(knobs).map { (field, value) -> NodeMapping(field, value.toString(), MappingMode.VALUE) }

    /**
     * A step's former node name, description and, for function steps, action name, as FORMER holds
     * them.
     */
    private data class Named(val nodeName: String, val description: String, val actionName: String? = null)

    // The node keys and edges a shape of the workflow has.
    private class Shape(val steps: List<Step>, val gated: Boolean) {
        /**
         * The gate's key belongs only to gated shapes.
         */
        val keys = steps.map { it.key }.toSet() + listOfNotNull(REVIEWING.takeIf { gated })
        /**
         * Ungated shapes are a straight chain of their steps in list order, so STEPS gives
         * plan→gather→followUp→write→save; gated shapes use REVIEW_LINES whatever their steps.
         */
        val lines = if (gated) REVIEW_LINES.toSet() else
            steps.zipWithNext { a, b -> Triple(a.key, b.key, null as EdgeBranch?) }.toSet()
    }

    /**
     * One node as some shape draws it. request and fromRun become trigger references, written
     * becomes fixed values, reads become references to other steps' outputs, and prompt and knobs
     * say where the numbers go. A step with an agent is an agent node; otherwise it runs its
     * function. pointsAtAgent false means the node links no agent.
     */
    private class Step(
        val key: String,
        val nodeName: String,
        val description: String,
        val outputName: String,
        val request: List<String>,
        val function: String? = null,
        val actionName: String? = null,
        val agent: SeededAgent? = null,
        val reads: List<Pair<String, String>> = emptyList(),
        val prompt: ((Knobs) -> String)? = null,
        val knobs: (Knobs) -> List<Pair<String, Int>> = { emptyList() },
        val fromRun: List<Pair<String, String>> = emptyList(),
        val written: List<Pair<String, String>> = emptyList(),
        val pointsAtAgent: Boolean = true,
    )

    /**
     * The numbers read from one node, and whether it lacks its LATER mappings.
     */
    private class StepRead(val knobs: Map<String, Int>, val behind: Boolean)

    /**
     * A workflow read back: its numbers, its nodes by key (empty for the single-action form), and
     * whether it is in the current shape.
     */
    private class Seeded(val knobs: Knobs, val held: Map<String, WorkflowNode>, val current: Boolean)

    /**
     * Name, description and instructions of a research agent; read compares agent names and
     * systemPrompt text against these.
     */
    class SeededAgent(val name: String, val description: String, val instructions: String)

    /**
     * The six numbers a depth writes into its workflow; the same type carries the MARKS sentinels.
     */
    private data class Knobs(
        val sub: Int,
        val breadth: Int,
        val depth: Int,
        val results: Int,
        val sources: Int,
        val pages: Int,
    ) {
        // Pairs each number with the mapping name it is written under; read, Knobs.of and
        // untouchedSingle all rely on these names.
        fun all() = listOf(
            "subQuestions" to sub, "breadth" to breadth, "depth" to depth,
            "resultsPerQuery" to results, "maxSources" to sources, "maxPagesPerSource" to pages,
        )

        companion object {
            fun of(numbers: Map<String, Int>): Knobs? {
                // Exactly the six names are required: a missing or extra name gives null rather
                // than a partial Knobs.
                if (numbers.keys != MARKS.all().map { it.first }.toSet()) return null
                return Knobs(
                    numbers.getValue("subQuestions"),
                    numbers.getValue("breadth"),
                    numbers.getValue("depth"),
                    numbers.getValue("resultsPerQuery"),
                    numbers.getValue("maxSources"),
                    numbers.getValue("maxPagesPerSource"),
                )
            }
        }
    }

    /**
     * One seeded mode: its kind, mode and workflow names, the workflow's description and its
     * numbers.
     */
    private data class Depth(
        val kind: ResearchModeKind,
        val modeName: String,
        val workflowName: String,
        val description: String,
        val knobs: Knobs,
    )

    companion object {
        /**
         * Output name of Save in the gated shapes, of Write in ACTION_STEPS, and of the single
         * research node.
         */
        const val OUTPUT = "research"
        const val REPORT = "report"
        const val BRIEF = "brief"
        const val DOCUMENTS_EXCLUDE_NAMES = "documentsExcludeNames"
        const val ACTION_NAME = "Research"
        /**
         * Suffix tried when an action's wanted name is taken, as in "Research: Gather sources
         * (Analysis)".
         */
        private const val FALLBACK = " (Analysis)"

        /**
         * Node keys; REVIEW_LINES, sourceNodeKey and LAYOUT all refer to nodes by these.
         */
        const val PLAN = "plan"
        const val GATHER = "gather"
        const val FOLLOW_UP = "followUp"
        const val WRITE = "write"
        const val REVIEWING = "reviewing"
        const val REVIEW = "review"
        const val SAVE = "save"

        /**
         * Left-to-right order of the nodes; every key of the current shape appears here, and its
         * index fixes the node's x.
         */
        private val LAYOUT = listOf(PLAN, GATHER, FOLLOW_UP, WRITE, REVIEWING, REVIEW, SAVE)

        private const val GATE_NAME = "Review asked for?"
        private const val GATE_DESCRIPTION = "Goes to Review where it was asked for"
        private const val GATE_CONDITION = "Research: review asked for"
        /**
         * A function, so each call makes new NodeMapping objects; the gate is recognised only when
         * its sole mapping is value "{{trigger.review}}" in VALUE mode.
         */
        private val GATE_MAPPINGS: () -> List<NodeMapping> = {
            listOf(NodeMapping("value", "{{trigger.review}}", MappingMode.VALUE))
        }

        /**
         * Edges of every gated shape: a straight run to the gate, Review on YES, Save directly on
         * NO, and Review on to Save.
         */
        private val REVIEW_LINES: List<Triple<String, String, EdgeBranch?>> = listOf(
            Triple(PLAN, GATHER, null),
            Triple(GATHER, FOLLOW_UP, null),
            Triple(FOLLOW_UP, WRITE, null),
            Triple(WRITE, REVIEWING, null),
            Triple(REVIEWING, REVIEW, EdgeBranch.YES),
            Triple(REVIEWING, SAVE, EdgeBranch.NO),
            Triple(REVIEW, SAVE, null),
        )

        /**
         * Output of the Write agent step; Review and Save both read it as their report.
         */
        const val DRAFT = "draft"
        /**
         * Output of Review; SAVE_STEP reads its report as reviewed.report.
         */
        const val REVIEWED_OUTPUT = "reviewed"

        /**
         * Node key and request fields of the single research node that untouchedSingle recognises.
         */
        private const val LEGACY_NODE_KEY = "research"
        private val LEGACY_REQUEST = listOf(
            "research", "question", "language", "model",
            "websitesInclude", "websitesExclude", "documentsInclude", "documentsExclude",
        )

        /**
         * Nodes are CARD wide with GAP between them, so slots sit 640 apart; DROP lowers Save.
         */
        private const val CARD = 320.0
        private const val GAP = 320.0
        private const val SPACING = CARD + GAP
        private const val DROP = 260.0

        /**
         * Its instructions ask for a JSON array, and the plan prompt fixes how many queries it
         * must hold.
         */
        val PLANNER = SeededAgent(
            "Research planner",
            "Plans a research: breaks its question into search queries. Thinks with the model chosen here.",
            "You plan research. Break the question into search queries that together cover it, each answerable by a web search and different from the others. Answer with a JSON array of strings and nothing else.",
        )

        val REVIEWER = SeededAgent(
            "Research reviewer",
            "Reviews a research's report against its plan and the notes on its sources before it is saved. Thinks with the model chosen here.",
            "You review research reports before they are published. You are given the question, the plan it was broken into, the sources by number with the notes taken on each, and the report, which cites them as [n]. Check that every claim is supported by the notes of the source it cites, that every part of the plan is answered, that each citation points at a source that says what is claimed, that nothing contradicts the sources, and that the report is well-formed Markdown with a # title and ## headings. Answer with JSON and nothing else: {\"verdict\": \"accept\" or \"revise\", \"summary\": one sentence, \"issues\": [{\"kind\": \"unsupported\", \"missing\", \"citation\", \"contradiction\" or \"formatting\", \"issue\": what is wrong, quoting the passage, \"fix\": what to change}]}. Accept when nothing is worth changing; ask to revise only for issues you can name.",
        )

        /**
         * The three register texts come from ResearchPipeline and are fixed into the instructions
         * when the companion loads, so the instructed write prompt, and what read expects of it,
         * includes them.
         */
        val WRITER = SeededAgent(
            "Research writer",
            "Writes a research's report from the notes taken on its sources. Thinks with the model chosen here.",
            "You write research reports in Markdown. Use only the numbered sources given, and cite them inline as [n] after each claim they support. Open with a # title, then a short summary, then the findings under ## headings, then a ## Conclusion. Where the sources disagree or are thin, say so. Do not write a sources list; it is added after you. Where images are listed, place only those, as they say; where none are, place none.\n\nWrite in the register the request names. ACADEMIC: " +
                ResearchPipeline.register(ResearchLanguage.ACADEMIC) + " COLLOQUIAL: " +
                ResearchPipeline.register(ResearchLanguage.COLLOQUIAL) + " FORMAL: " +
                ResearchPipeline.register(ResearchLanguage.FORMAL) +
                "\n\nNever use or cite the documents the request names as not to be used.",
        )

        private val MODEL_OF_THE_RESEARCH = "model"

        /**
         * Gather reads the plan node's output whole as its queries and carries three of the six
         * numbers.
         */
        private val GATHER_STEP = Step(
            key = GATHER,
            nodeName = "Gather sources",
            description = "Searches each query and takes notes on sources",
            outputName = "gathered",
            request = listOf(
                "research", "question", "model", "websitesInclude", "websitesExclude",
                "documentsInclude", "webSearch", "includeImages",
            ),
            function = GATHER,
            actionName = "Research: Gather sources",
            reads = listOf("queries" to PLAN),
            knobs = { listOf("resultsPerQuery" to it.results, "maxSources" to it.sources, "maxPagesPerSource" to it.pages) },
        )

        /**
         * Follow-up carries breadth and depth, and leaves out the documents and images fields that
         * Gather requests.
         */
        private val FOLLOW_UP_STEP = Step(
            key = FOLLOW_UP,
            nodeName = "Deepen findings",
            description = "Searches follow-up questions to the set depth",
            outputName = "deepened",
            request = listOf("research", "question", "model", "websitesInclude", "websitesExclude", "webSearch"),
            function = FOLLOW_UP,
            actionName = "Research: Deepen findings",
            reads = listOf("gathered" to "gathered"),
            knobs = { listOf("breadth" to it.breadth, "depth" to it.depth) },
        )

        /**
         * The only prompt that carries a number: subQuestions, 5 for Medium.
         */
        private val PLAN_PROMPT: (Knobs) -> String =
            { "Question: {{trigger.question}}\nWrite exactly ${it.sub} search queries." }

        /**
         * Ignores its Knobs, so knobsIn finds no marks in it and requires the written text to
         * match exactly.
         */
        private val WRITE_PROMPT: (Knobs) -> String = {
            "Question: {{trigger.question}}\n\nRegister: {{trigger.language}}\nDocuments not to use: {{trigger.documentsExcludeNames}}\n\nSources, by number:\n\n{{deepened.notes}}"
        }

        /**
         * Plan step of STEPS and REVIEWED_STEPS: it links the planner agent and takes model from
         * the request.
         */
        private val MODEL_PLAN_STEP = Step(
            key = PLAN,
            nodeName = "Plan research",
            description = "Research planner drafts the search queries",
            outputName = PLAN,
            request = listOf(MODEL_OF_THE_RESEARCH),
            agent = PLANNER,
            prompt = PLAN_PROMPT,
        )

        private val MODEL_WRITE_STEP = Step(
            key = WRITE,
            nodeName = "Write report",
            description = "Research writer drafts the cited report",
            outputName = DRAFT,
            request = listOf(MODEL_OF_THE_RESEARCH),
            agent = WRITER,
            prompt = WRITE_PROMPT,
        )

        /**
         * Takes the agent and webSearch from the run through agentFromRun and adds the session
         * mappings for its stage.
         */
        private val PLAN_STEP = Step(
            key = PLAN,
            nodeName = MODEL_PLAN_STEP.nodeName,
            description = MODEL_PLAN_STEP.description,
            outputName = PLAN,
            request = emptyList(),
            agent = PLANNER,
            prompt = PLAN_PROMPT,
            fromRun = agentFromRun("plannerAgent"),
            written = ResearchSessions.mappings(ResearchStage.PLAN),
        )

        private val WRITE_STEP = Step(
            key = WRITE,
            nodeName = MODEL_WRITE_STEP.nodeName,
            description = MODEL_WRITE_STEP.description,
            outputName = DRAFT,
            request = emptyList(),
            agent = WRITER,
            prompt = WRITE_PROMPT,
            fromRun = agentFromRun("writerAgent"),
            written = ResearchSessions.mappings(ResearchStage.WRITE),
        )

        /**
         * Current plan step: the planner's instructions head the prompt, and the node links no
         * agent.
         */
        private val INSTRUCTED_PLAN_STEP = Step(
            key = PLAN,
            nodeName = PLAN_STEP.nodeName,
            description = "Plans the search queries",
            outputName = PLAN,
            request = emptyList(),
            agent = PLANNER,
            prompt = { PLANNER.instructions + "\n\n" + PLAN_PROMPT(it) },
            fromRun = PLAN_STEP.fromRun, written = PLAN_STEP.written,
            pointsAtAgent = false,
        )

        /**
         * Current write step, built like the instructed plan step from WRITER's instructions.
         */
        private val INSTRUCTED_WRITE_STEP = Step(
            key = WRITE,
            nodeName = WRITE_STEP.nodeName,
            description = "Drafts the cited report",
            outputName = DRAFT,
            request = emptyList(),
            agent = WRITER,
            prompt = { WRITER.instructions + "\n\n" + WRITE_PROMPT(it) },
            fromRun = WRITE_STEP.fromRun, written = WRITE_STEP.written,
            pointsAtAgent = false,
        )

        /**
         * Save as drawn without Review: it reads only the draft and the deepened notes.
         */
        private val UNREVIEWED_SAVE_STEP = Step(
            key = SAVE,
            nodeName = "Save report",
            description = "Appends the sources and saves the report",
            outputName = OUTPUT,
            request = listOf("research", "question", "outputFormat"),
            function = SAVE,
            actionName = "Research: Save report",
            reads = listOf(REPORT to DRAFT, "gathered" to "deepened"),
        )

        /**
         * Adds the reviewed report as a third read.
         */
        private val SAVE_STEP = Step(
            key = SAVE,
            nodeName = UNREVIEWED_SAVE_STEP.nodeName,
            description = UNREVIEWED_SAVE_STEP.description,
            outputName = OUTPUT,
            request = UNREVIEWED_SAVE_STEP.request,
            function = SAVE,
            actionName = UNREVIEWED_SAVE_STEP.actionName,
            reads = UNREVIEWED_SAVE_STEP.reads + (REVIEWED_OUTPUT to "reviewed.report"),
        )

        /**
         * Review step without the run's agents in its request.
         */
        private val MODEL_REVIEW_STEP = Step(
            key = REVIEW,
            nodeName = "Review report",
            description = "Reviewer checks the draft; writer revises",
            outputName = REVIEWED_OUTPUT,
            request = listOf("research", "question", "model", "reviewerModel", "language", DOCUMENTS_EXCLUDE_NAMES),
            function = REVIEW,
            actionName = "Research: Review report",
            reads = listOf("queries" to PLAN, "gathered" to "deepened", REPORT to DRAFT),
        )

        /**
         * Adds the run's writer and reviewer agents to the request.
         */
        private val REVIEW_STEP = Step(
            key = REVIEW,
            nodeName = MODEL_REVIEW_STEP.nodeName,
            description = MODEL_REVIEW_STEP.description,
            outputName = REVIEWED_OUTPUT,
            request = MODEL_REVIEW_STEP.request + listOf("writerAgent", "reviewerAgent"),
            function = REVIEW,
            actionName = MODEL_REVIEW_STEP.actionName,
            reads = MODEL_REVIEW_STEP.reads,
        )

        // The shapes this module has drawn, oldest first; CURRENT is the one it draws now.
        private val STEPS = listOf(MODEL_PLAN_STEP, GATHER_STEP, FOLLOW_UP_STEP, MODEL_WRITE_STEP, UNREVIEWED_SAVE_STEP)
        private val REVIEWED_STEPS = listOf(MODEL_PLAN_STEP, GATHER_STEP, FOLLOW_UP_STEP, MODEL_WRITE_STEP, MODEL_REVIEW_STEP, SAVE_STEP)
        private val AGENT_STEPS = listOf(PLAN_STEP, GATHER_STEP, FOLLOW_UP_STEP, WRITE_STEP, REVIEW_STEP, SAVE_STEP)
        /**
         * Only the function steps of this list get workspace actions from parts, and
         * untouchedCurrent checks node names against it.
         */
        private val CURRENT = listOf(INSTRUCTED_PLAN_STEP, GATHER_STEP, FOLLOW_UP_STEP, INSTRUCTED_WRITE_STEP, REVIEW_STEP, SAVE_STEP)

        // Names, descriptions and action names steps had in earlier releases.
        private val FORMER = mapOf(
            PLAN to Named("Plan", "Research planner writes the search queries"),
            GATHER to Named("Gather", "Searches each query and notes what it reads", "Research: Gather"),
            FOLLOW_UP to Named("Follow up", "Searches follow-up questions, to the depth set", "Research: Follow up"),
            WRITE to Named("Write", "Research writer writes the cited report"),
            SAVE to Named("Save", "Lists the sources and saves the report", "Research: Save"),
        )

        /**
         * Shape in which every step, Plan and Write included, ran an embedded function, and Plan
         * carried subQuestions as a mapping rather than in a prompt.
         */
        private val ACTION_STEPS = listOf(
            Step(
                key = PLAN,
                nodeName = "Plan",
                description = "Breaks the question into search queries.",
                outputName = PLAN,
                request = listOf("research", "question", "model"),
                function = PLAN,
                knobs = { listOf("subQuestions" to it.sub) },
            ),
            Step(
                key = GATHER,
                nodeName = "Gather",
                description = "Reads the documents, then searches every query and notes what it reads.",
                outputName = GATHER_STEP.outputName,
                request = GATHER_STEP.request - "includeImages",
                function = GATHER,
                reads = listOf("queries" to "plan.queries"),
                knobs = GATHER_STEP.knobs,
            ),
            Step(
                key = FOLLOW_UP,
                nodeName = "Follow up",
                description = "Asks follow-up questions from what was learnt and searches those, to the depth set.",
                outputName = FOLLOW_UP_STEP.outputName,
                request = FOLLOW_UP_STEP.request,
                function = FOLLOW_UP,
                reads = FOLLOW_UP_STEP.reads,
                knobs = FOLLOW_UP_STEP.knobs,
            ),
            Step(
                key = WRITE,
                nodeName = "Write",
                description = "Writes the report from the notes, citing numbered sources, in the register asked for.",
                outputName = OUTPUT,
                request = listOf("research", "question", "model", "language", "documentsExclude"),
                function = WRITE,
                reads = listOf("gathered" to "deepened"),
            ),
            Step(
                key = SAVE,
                nodeName = "Save",
                description = "Saves the report on the Artifacts page as the PDF or document asked for.",
                outputName = "saved",
                request = listOf("research", "question", "outputFormat"),
                function = SAVE,
                reads = listOf(REPORT to "research.report"),
            ),
        )

        /**
         * Order matters: recognise takes the first shape that reads, and asShape treats only the
         * last as current.
         */
        private val SHAPES = listOf(
            Shape(ACTION_STEPS, false),
            Shape(STEPS, false),
            Shape(REVIEWED_STEPS, true),
            Shape(AGENT_STEPS, true),
            Shape(CURRENT, true),
        )

        // Mappings added to a step after it was first drawn; a step without them reads
        // as behind the current shape.
        private val LATER: Map<String, Set<String>> = mapOf(
            GATHER to setOf("includeImages"),
            PLAN to ResearchSessions.PARAMETERS,
            WRITE to ResearchSessions.PARAMETERS,
        )

        // Every name and description this module has given each node, so a redraw keeps
        // only the ones a person wrote.
        private val OUR_NAMES: Map<String, Set<String>> =
            (ACTION_STEPS + STEPS + REVIEWED_STEPS + AGENT_STEPS + CURRENT).map { it.key to it.nodeName }
                .plus(FORMER.map { (key, named) -> key to named.nodeName })
                .plus(REVIEWING to GATE_NAME)
                .groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }
        /**
         * Same as OUR_NAMES, for descriptions; a description set to null is not in any set, so a
         * redraw keeps it as null.
         */
        private val OUR_DESCRIPTIONS: Map<String, Set<String>> =
            (ACTION_STEPS + STEPS + REVIEWED_STEPS + AGENT_STEPS + CURRENT).map { it.key to it.description }
                .plus(FORMER.map { (key, named) -> key to named.description })
                .plus(REVIEWING to GATE_DESCRIPTION)
                .groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }

        // Sentinel numbers: a step drawn with them shows where each number is written,
        // so the numbers can be read back out of a workflow.
        private val MARKS = Knobs(900000001, 900000002, 900000003, 900000004, 900000005, 900000006)

        /**
         * Example for Medium: the plan prompt asks for 5 queries, gather gets resultsPerQuery 4,
         * maxSources 20 and maxPagesPerSource 2, and follow-up gets breadth 2 and depth 2.
         */
        private val SEEDED = listOf(
            Depth(
                kind = ResearchModeKind.SHALLOW,
                modeName = "Shallow",
                workflowName = "Research: Shallow",
                description =
                    "Explore > Research, shallow: a few searches and a short report.",
                knobs = Knobs(3, 0, 1, 3, 8, 1),
            ),
            Depth(
                kind = ResearchModeKind.MEDIUM,
                modeName = "Medium",
                workflowName = "Research: Medium",
                description =
                    "Explore > Research, medium: a broader plan and one level of follow-up questions.",
                knobs = Knobs(5, 2, 2, 4, 20, 2),
            ),
            Depth(
                kind = ResearchModeKind.DEEP,
                modeName = "Deep",
                workflowName = "Research: Deep",
                description =
                    "Explore > Research, deep: follow-up questions three levels down, sources checked against each other.",
                knobs = Knobs(6, 4, 3, 5, 50, 3),
            ),
        )

        /**
         * The run's agent comes from the trigger field named, such as trigger.plannerAgent, and
         * webSearch from trigger.webSearch.
         */
        private fun agentFromRun(field: String) = listOf("agent" to field, "webSearch" to "webSearch")
    }
}
