/*
 * Serves the research page over GraphQL. It lists and describes research modes and past
 * researches, starts, restarts, follows up and deletes researches, and adds or removes custom
 * modes. Starting a research validates the question, the mode, the agents and the sources, saves a
 * Research row, records an audit entry and hands a JSON input map to ResearchRuns to launch the
 * workflow run. Before any research is shown or restarted, caughtUp settles a row still marked
 * RUNNING whose execution has already ended. The describe overloads turn entities and their stored
 * JSON columns (sources, progress, images, found sources) into view objects.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.connector.model.LlmModelView
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.WorkspaceChatModels
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.workflow.SavedArtifact
import io.telrarel.orknux.server.workflow.SavedArtifactRepository
import io.telrarel.orknux.server.workflow.WorkflowAPI
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import io.telrarel.orknux.server.workspace.pageRequest
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.workflow.execution.ExecutionStatus
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.ExecutionStepRepository
import io.telrarel.orknux.workflow.execution.StepStatus
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import java.time.format.DateTimeFormatter
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.graphql.data.method.annotation.SchemaMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The GraphQL queries and mutations of the research page.
 */
@Controller
class ResearchAPI(
    private val researches: ResearchRepository,
    private val modes: ResearchModeRepository,
    private val seeding: ResearchModes,
    private val documents: ResearchDocuments,
    private val briefs: ResearchBriefs,
    private val following: ResearchRuns,
    private val saved: SavedArtifactRepository,
    private val assignments: WorkspaceWorkflowRepository,
    private val workflowApi: WorkflowAPI,
    private val executions: WorkflowExecutionRepository,
    private val chatModels: WorkspaceChatModels,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val steps: ExecutionStepRepository,
    private val estimates: ResearchEstimates,
    private val drafts: ResearchDrafts,
    private val pipeline: ResearchPipeline,
    private val followUps: ResearchFollowUps,
    private val agents: AgentRepository,
    private val web: ResearchWeb,
    private val llmSessions: LlmSessionRepository,
) {

    /** The research modes of a workspace; the default modes are seeded first. */
    @QueryMapping
    fun researchModes(@Argument workspaceId: Long): List<ResearchModeView> {
        // The visibility check runs before seeding, so modes are seeded only for a workspace the
        // caller can see.
        access.requireVisible(workspaceId)
        seeding.ensure(workspaceId)
        // Ties in position are broken by id, so modes seeded together keep their creation order.
        return modes.findByWorkspaceIdOrderByPositionAscIdAsc(workspaceId).map { describe(it) }
    }

    /** The history, newest first. */
    @QueryMapping
    fun researches(
        @Argument workspaceId: Long,
        @Argument page: Int?,
        @Argument size: Int?,
    ): ResearchPage {
        access.requireVisible(workspaceId)
        // The pageable is built unsorted because the repository method name already fixes the
        // order: newest startedAt first, then highest id.
        val pageable = pageRequest(page, size, Sort.unsorted())
        val found = researches.findByWorkspaceIdOrderByStartedAtDescIdDesc(workspaceId, pageable)
        // Each row goes through caughtUp, so listing a page can settle finished runs as a side
        // effect. totalElements is narrowed to Int for the view.
        return ResearchPage(
            content = found.content.map { describe(caughtUp(it)) },
            page = found.number,
            size = found.size,
            totalElements = found.totalElements.toInt(),
            totalPages = found.totalPages,
        )
    }

    /**
     * A single research, caught up with its finished run, with the estimate,
     * the parent's question and the follow-ups that only this view carries.
     */
    @QueryMapping
    fun research(@Argument id: Long): ResearchView? {
        // A research in a workspace the caller cannot see is answered with null, the same as one
        // that does not exist.
        val found = researches.findByIdOrNull(id)
            ?.takeIf { access.canSee(it.workspaceId) }
            ?: return null
        // The true flag asks describe for the extras of a single view: the time estimate, the
        // parent's question and the list of children.
        return describe(caughtUp(found), true)
    }

    /**
     * The workspace's readable documents, filtered by a free-text search — the live
     * lookup behind the Include-documents picker.
     */
    @QueryMapping
    fun researchDocuments(
        @Argument workspaceId: Long,
        @Argument search: String?,
        @Argument limit: Int?,
    ): List<ResearchDocumentView> {
        access.requireVisible(workspaceId)
        // A null or blank search becomes an empty needle, and the filter below then keeps every
        // document. Matching ignores case and checks both the name and the description.
        val needle = search?.trim()?.lowercase().orEmpty()
        return documents.of(workspaceId).asSequence()
            .filter {
                // The sequence is lazy, so filtering stops once the limit is reached. The limit is
                // clamped to 1..100 and defaults to 20: null gives 20, 0 gives 1 and 500 gives
                // 100.
                needle.isEmpty() || it.name.lowercase().contains(needle) ||
                    it.description.lowercase().contains(needle)
            }
            .take((limit ?: DOCUMENTS_SHOWN).coerceIn(1, MOST_DOCUMENTS_SHOWN))
            .map(::describeDocument).toList()
    }

    /** A saved artifact as a picker entry. */
    private fun describeDocument(artifact: SavedArtifact) = ResearchDocumentView(
        id = requireNotNull(artifact.id),
        name = artifact.name,
        description = artifact.description,
        contentType = artifact.contentType,
        sizeBytes = artifact.sizeBytes.toLong(),
        savedAt = artifact.savedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
    )

    /**
     * The research's stage sessions that exist, in stage order, each with a
     * link to its session page.
     */
    @SchemaMapping(typeName = "Research", field = "sessions")
    fun sessions(research: ResearchView): List<ResearchSessionView> =
        ResearchSessions.STAGES.mapNotNull { stage ->
            llmSessions.findByWorkspaceIdAndSessionKey(
                research.workspaceId,
                ResearchSessions.key(research.id, stage),
            )?.id?.let { sessionId ->
                ResearchSessionView(
                    stage = stage,
                    sessionId = sessionId,
                    url = "/workspace/${research.workspaceId}/sessions/$sessionId",
                )
            }
        }

    /** Whether web search is ready for the workspace. */
    @QueryMapping
    fun researchSearchReady(@Argument workspaceId: Long): Boolean {
        // The visibility check comes first, so readiness is never reported for a workspace the
        // caller cannot see.
        access.requireVisible(workspaceId)
        return web.searchReady(workspaceId)
    }

    /** Validates the inputs, saves the research and launches its workflow's run. */
    @MutationMapping
    fun startResearch(@Argument input: StartResearchInput): ResearchView {
        access.requireVisible(input.workspaceId)
        // The question is trimmed before it is checked, so whitespace alone counts as missing. The
        // length limit of 20,000 characters applies to the trimmed text.
        val question = input.question.trim()
        if (question.isEmpty()) throw ResearchQuestionMissingException()
        if (question.length > MOST_QUESTION) throw ResearchQuestionTooLongException(MOST_QUESTION)

        // A mode from another workspace is rejected as not found, so ids cannot reach across
        // workspaces.
        val mode = modes.findByIdOrNull(input.modeId)
            ?.takeIf { it.workspaceId == input.workspaceId }
            ?: throw ResearchModeNotFoundException(input.modeId)
        // The mode must have a workflow, and that workflow must still be assigned to this
        // workspace. Either gap fails as a missing workflow.
        val assignment = mode.workflowId
            ?.let { assignments.findByWorkspaceIdAndWorkflowId(input.workspaceId, it) }
            ?: throw ResearchModeWorkflowMissingException(mode.name)

        // Websites are cleaned and bounded before anything is saved, so a bad list stops the start
        // without side effects.
        val websitesInclude = websites(input.websitesInclude)
        val websitesExclude = websites(input.websitesExclude)
        // Every saved artifact of the workspace is loaded once and keyed by id. Both document
        // picklists are resolved against this map.
        val readable = saved.findByWorkspaceId(input.workspaceId).associateBy { requireNotNull(it.id) }
        val documentsInclude = pickedDocuments(readable, input.documentsInclude)
        // A document named in both picklists counts as included.
        val documentsExclude = pickedDocuments(readable, input.documentsExclude)
            .filter { it !in documentsInclude }
        // The sources hold document ids only. Names are looked up again whenever the research is
        // described.
        val sources = ResearchSources(
            websitesInclude = websitesInclude,
            websitesExclude = websitesExclude,
            documentsInclude = documentsInclude.map { requireNotNull(it.id) },
            documentsExclude = documentsExclude.map { requireNotNull(it.id) },
        )

        // One agent for every stage, or a separate agent picked per stage.
        val agentMode = input.agentMode
            ?: if (input.agentId != null) ResearchAgentMode.SINGLE else ResearchAgentMode.PER_STEP
        // In SINGLE mode one agent fills every role, so the planner, writer and reviewer below all
        // reuse it. In PER_STEP mode each role needs its own id. Example: agentMode null and
        // agentId 5 gives SINGLE, and agent 5 plans, writes and reviews.
        val single = if (agentMode == ResearchAgentMode.SINGLE) {
            picked(input.workspaceId, input.agentId ?: throw ResearchAgentNotChosenException())
        } else {
            null
        }
        // The planner and writer are required in every mode. In PER_STEP mode a missing id throws
        // the matching "not chosen" exception.
        val planner = single ?: picked(
            input.workspaceId, input.plannerAgentId ?: throw ResearchPlannerNotChosenException(),
        )
        val writer = single ?: picked(
            input.workspaceId, input.writerAgentId ?: throw ResearchWriterNotChosenException(),
        )

        // Web search is on unless turned off. With it off, the run must have at least one included
        // document or website to read.
        val useWebSearch = input.useWebSearch ?: true
        if (!useWebSearch && documentsInclude.isEmpty() && websitesInclude.isEmpty()) {
            throw ResearchNothingToReadException()
        }
        // Search readiness is checked only when web search is used, so a workspace without search
        // can still run on documents and websites alone.
        if (useWebSearch && !web.searchReady(input.workspaceId)) {
            throw ResearchSearchKeyMissingException()
        }

        // Images are included and review is off unless the input says otherwise.
        val includeImages = input.includeImages ?: true
        val review = input.review ?: false
        // The reviewer is picked only when review is requested, and only after the mode's workflow
        // is confirmed to have a review stage.
        val reviewer = if (!review) {
            null
        } else {
            // Only modes whose workflow has a review stage can be reviewed.
            if (!seeding.reviews(requireNotNull(assignment.workflow.id))) {
                throw ResearchModeNotReviewedException(mode.name)
            }
            single ?: picked(
                input.workspaceId, input.reviewerAgentId ?: throw ResearchReviewerNotChosenException(),
            )
        }

        // A given follow-up count is validated here, before anything runs;
        // otherwise the workspace's count applies.
        val followUpCount = input.followUps?.also {
            // The range check uses the tunable's own bounds, and the error reports its lower
            // bound. A null count falls back to the workspace's configured count.
            if (!Tunable.RESEARCH_FOLLOW_UPS.accepts(it)) {
                throw ResearchFollowUpsOutOfRangeException(it, Tunable.RESEARCH_FOLLOW_UPS.least)
            }
        } ?: followUps.countFor(input.workspaceId)

        // The research a follow-up was derived from, kept on the new research.
        val parent = input.parentId?.let { parentId ->
            researches.findByIdOrNull(parentId)
                ?.takeIf { it.workspaceId == input.workspaceId }
                ?: throw ResearchNotFoundException(parentId)
        }

        // The row is saved before launch so that its generated id can go into the run inputs and
        // the audit entry. The stored model is the writer's model.
        val research = researches.save(
            Research(
                workspaceId = input.workspaceId,
                question = question,
                modeId = mode.id,
                modeName = mode.name,
                workflowId = requireNotNull(assignment.workflow.id),
                workflowName = assignment.workflow.name,
                modelId = writer.model.id,
                modelName = writer.model.name,
                language = input.language,
                outputFormat = input.outputFormat,
                sources = mapper.writeValueAsString(sources),
                useWebSearch = useWebSearch,
                includeImages = includeImages,
                review = review,
                reviewerModelId = reviewer?.model?.id,
                reviewerModelName = reviewer?.model?.name,
                plannerAgentId = planner.agent.id,
                plannerAgentName = planner.agent.name,
                writerAgentId = writer.agent.id,
                writerAgentName = writer.agent.name,
                reviewerAgentId = reviewer?.agent?.id,
                reviewerAgentName = reviewer?.agent?.name,
                agentMode = agentMode,
                followUpCount = followUpCount,
                parentResearchId = parent?.id,
                startedBy = SecurityContextHolder.getContext().authentication?.name ?: "system",
            ),
        )
        // The follow-up note is empty for a research that has no parent.
        val origin = parent?.let { " as a follow-up of #${it.id}" } ?: ""
        // Runs of whitespace in the question become single spaces, and the first 120 characters
        // are quoted in the audit entry.
        auditRecorder.record(
            input.workspaceId, WorkspaceAuditCategory.WORKFLOW,
            "Research started in ${mode.name} mode$origin: ${question.replace(Regex("\\s+"), " ").take(MOST_AUDITED)}",
        )
        // The run's inputs: the ids go as plain strings, and the analyst brief is
        // rendered here from the saved settings.
        val inputs = mapper.writeValueAsString(
            linkedMapOf(
                "research" to research.id,
                "question" to question,
                "mode" to mode.name,
                "language" to input.language.name,
                "outputFormat" to input.outputFormat.name,
                "model" to writer.model.id.toString(),
                "plannerAgent" to planner.agent.id.toString(),
                "writerAgent" to writer.agent.id.toString(),
                "reviewerAgent" to reviewer?.agent?.id?.toString(),
                "websitesInclude" to websitesInclude,
                "websitesExclude" to websitesExclude,
                "documentsInclude" to documentsInclude.map { requireNotNull(it.id).toString() },
                "documentsExclude" to documentsExclude.map { requireNotNull(it.id).toString() },
                "documentsExcludeNames" to documentsExclude.joinToString(", ") { it.name }
                    .ifEmpty { "none" },
                "webSearch" to useWebSearch,
                "includeImages" to includeImages,
                "review" to review,
                "reviewerModel" to reviewer?.model?.id?.toString(),
                "brief" to briefs.of(
                    question, input.language, input.outputFormat, sources,
                    documentsInclude, documentsExclude, useWebSearch, includeImages,
                ),
            ),
        )
        // A workflow that plans with an agent has its research marked as planning before launch.
        if (seeding.plansWithAnAgent(research.workflowId)) {
            // This call takes the saved id, so it has to come after the save and before the
            // launch.
            following.planning(requireNotNull(research.id))
        }
        // The launch gets the saved entity and the JSON built above. linkedMapOf keeps the keys in
        // their insertion order when serialized.
        following.launch(research, inputs)
        // The view is built without the single-view extras, since the run has only just begun.
        return describe(research)
    }

    /** A picked agent together with the model it runs on. */
    private class Picked(val agent: Agent, val model: LlmModelView)

    /**
     * Resolves an agent id to the agent and the chat model it runs on, checked in this order:
     * belongs to the workspace, is enabled, has a model the workspace can use. Each failure throws
     * its own exception naming the id or agent.
     */
    private fun picked(workspaceId: Long, agentId: Long): Picked {
        /**
         * An agent from another workspace is reported as not found rather than as forbidden.
         */
        val found = agents.findByIdOrNull(agentId)
            ?.takeIf { it.workspaceId == workspaceId }
            ?: throw ResearchAgentNotFoundException(agentId)
        if (!found.enabled) throw ResearchAgentDisabledException(found.name)
        // The agent needs a model the workspace can still use.
        val model = found.modelId?.let { chatModels.usable(workspaceId, it) }
            ?: throw ResearchAgentModelMissingException(found.name)
        return Picked(found, model)
    }

    /**
     * Runs a research that is no longer running again. One that never ran is
     * rejected: without an execution there is nothing to restart.
     *
     * [fromStage] restarts the run at that stage; without it the restart point
     * is worked out from the recorded steps.
     */
    @MutationMapping
    fun restartResearch(
        @Argument id: Long,
        @Argument fromStage: ResearchStage?,
    ): ResearchView {
        // An unseen research is reported as not found. The caught-up copy is used so a run that
        // ended but is still marked RUNNING can be restarted.
        val found = researches.findByIdOrNull(id)
            ?.takeIf { access.canSee(it.workspaceId) }
            ?: throw ResearchNotFoundException(id)
        access.requireVisible(found.workspaceId)
        val research = caughtUp(found)
        // A research still running is refused. Only one that has settled into another status can
        // be restarted.
        if (research.status == ResearchStatus.RUNNING) {
            throw ResearchStillRunningException(id)
        }
        // A missing execution id and an execution row that is gone are both treated as never
        // having run.
        val executionId = research.executionId ?: throw ResearchNeverRanException(id)
        val execution = executions.findByIdOrNull(executionId) ?: throw ResearchNeverRanException(id)
        // The steps come in execution order, and restartPoint's index rules depend on that order.
        val recorded = steps.findByExecutionIdOrderByOrderAsc(requireNotNull(execution.id))
        val from = restartPoint(recorded, fromStage)
        // A refusal because the run is still running passes through unchanged. Any other runtime
        // failure is wrapped, keeping its message or a generic one.
        try {
            following.restart(research, execution, from?.nodeKey)
        } catch (refused: ResearchStillRunningException) {
            throw refused
        } catch (failed: RuntimeException) {
            throw ResearchRestartRefusedException(
                failed.message ?: "the run could not be started again",
            )
        }
        // The audit entry names the step the restart began at, or says "the beginning" when
        // restartPoint returned null.
        val upTo = from?.name ?: "the beginning"
        auditRecorder.record(
            research.workspaceId, WorkspaceAuditCategory.WORKFLOW,
            "Research restarted from $upTo: ${research.question.replace(Regex("\\s+"), " ").take(MOST_AUDITED)}",
        )
        // The research is read again because the restart may have changed it. The caught-up copy
        // is only a fallback if the row is gone.
        return describe(researches.findByIdOrNull(id) ?: research, true)
    }

    /**
     * The recorded step a restart begins at, or `null` to start from the
     * beginning. A step found at the very start also gives `null`.
     */
    private fun restartPoint(recorded: List<ExecutionStep>, stage: ResearchStage?): ExecutionStep? {
        // A chosen stage is mapped to its workflow node key and must appear among the recorded
        // steps. At index 0 it yields null, which means a restart from the beginning.
        if (stage != null) {
            val nodeKey = ResearchRuns.NODES.getValue(stage)
            val index = recorded.indexOfFirst { it.nodeKey == nodeKey }
            if (index < 0) throw ResearchStageNotInRunException(stage)
            return recorded[index].takeIf { index > 0 }
        }
        // A failed step takes priority over everything else. Example: plan COMPLETED, search
        // FAILED, write PENDING gives the search step; a failure at index 0 gives null.
        val failed = recorded.indexOfFirst { it.status == StepStatus.FAILED }
        if (failed >= 0) return recorded[failed].takeIf { failed > 0 }
        // Otherwise the last step that neither finished nor is still waiting.
        val running = recorded.indexOfLast {
            it.status != StepStatus.COMPLETED && it.status != StepStatus.SKIPPED && it.status != StepStatus.PENDING
        }
        if (running >= 0) return recorded[running].takeIf { running > 0 }
        // Otherwise the last completed step before the first waiting one.
        val pending = recorded.indexOfFirst { it.status == StepStatus.PENDING }
        // With no failed, active or pending step, every step has ended, so there is nothing left
        // to resume.
        if (pending < 0) throw ResearchNothingToRestartException()
        // Example: A COMPLETED, B COMPLETED, C PENDING gives pending 2 and step B. A COMPLETED, B
        // PENDING gives pending 1 and null, a restart from the beginning.
        return recorded.take(pending).lastOrNull { it.status == StepStatus.COMPLETED }
            ?.takeIf { pending > 1 }
    }

    /**
     * Starts a follow-up of an earlier research: a new question asked with the
     * parent's settings.
     */
    @MutationMapping
    fun startFollowUpResearch(
        @Argument parentId: Long,
        @Argument question: String,
    ): ResearchView {
        // The parent must be visible to the caller. startResearch then checks the workspace again
        // for the rebuilt input.
        val parent = researches.findByIdOrNull(parentId)
            ?.takeIf { access.canSee(it.workspaceId) }
            ?: throw ResearchNotFoundException(parentId)
        // The follow-up goes through the same path as any start, so the parent's settings are
        // validated against the current workspace state.
        return startResearch(followUpOf(parent, question))
    }

    /**
     * The launch input of a follow-up of [parent] asking [question]; the launch
     * validates it all again.
     */
    fun followUpOf(parent: Research, question: String): StartResearchInput {
        // Unparseable sources JSON becomes null, and every list below then comes out empty.
        val sources = runCatching { mapper.readTree(parent.sources) }.getOrNull()
        // Both text and numeric JSON entries become strings, and anything else is dropped.
        // Document ids that do not parse as Long are dropped as well.
        fun strings(key: String) = (sources?.path(key) as Iterable<JsonNode>?)?.map {
            if (it.isTextual) it.stringValue() else if (it.isNumber) it.asString() else null
        }.orEmpty().filterNotNull()
        // agentId is set only for SINGLE mode. There the planner id is that single agent, because
        // startResearch stored the same agent in every role. A parent without an agent mode is
        // treated as PER_STEP.
        return StartResearchInput(
            workspaceId = parent.workspaceId,
            question = question,
            modeId = parent.modeId ?: throw ResearchModeNotFoundException(0L),
            agentMode = parent.agentMode ?: ResearchAgentMode.PER_STEP,
            agentId = parent.plannerAgentId.takeIf { parent.agentMode == ResearchAgentMode.SINGLE },
            plannerAgentId = parent.plannerAgentId,
            writerAgentId = parent.writerAgentId,
            language = parent.language,
            outputFormat = parent.outputFormat,
            websitesInclude = strings("websitesInclude"),
            websitesExclude = strings("websitesExclude"),
            documentsInclude = strings("documentsInclude").mapNotNull { it.toLongOrNull() },
            documentsExclude = strings("documentsExclude").mapNotNull { it.toLongOrNull() },
            useWebSearch = parent.useWebSearch,
            includeImages = parent.includeImages,
            review = parent.review,
            reviewerAgentId = parent.reviewerAgentId,
            followUps = parent.followUpCount,
            parentId = parent.id,
        )
    }

    /** Removes a research. */
    @MutationMapping
    @Transactional
    fun deleteResearch(@Argument id: Long): Boolean {
        // A research that is missing or not visible gives false rather than an error.
        val found = researches.findByIdOrNull(id)
            ?.takeIf { access.canSee(it.workspaceId) }
            ?: return false
        // The audit entry is written after the delete and reuses the question of the loaded
        // entity.
        researches.delete(found)
        auditRecorder.record(
            found.workspaceId,
            WorkspaceAuditCategory.WORKFLOW,
            "Research removed: ${found.question.replace(Regex("\\s+"), " ").take(MOST_AUDITED)}",
        )
        return true
    }

    /**
     * Adds a custom research mode that runs either a chosen workflow of the
     * workspace or a copy of another mode's workflow.
     */
    @MutationMapping
    @Transactional
    fun createResearchMode(@Argument input: CreateResearchModeInput): ResearchModeView {
        access.requireVisible(input.workspaceId)
        // A trimmed name must be 1 to 100 characters and unique among the workspace's modes.
        val name = input.name.trim()
        if (name.isEmpty() || name.length > MOST_MODE_NAME) throw ResearchModeNameInvalidException()
        if (modes.existsByWorkspaceIdAndName(input.workspaceId, name)) {
            throw ResearchModeNameTakenException(name)
        }

        // When both workflowId and copyOfModeId are given, workflowId wins. Giving neither is an
        // error.
        val workflowId = when {
            // A chosen workflow is used as it is, not copied.
            input.workflowId != null -> {
                // The `|| throw` form throws when the workflow is not assigned to this workspace,
                // and otherwise lets the id through.
                assignments.existsByWorkspaceIdAndWorkflowId(input.workspaceId, input.workflowId)
                    || throw ResearchModeWorkflowNotFoundException(input.workflowId)
                input.workflowId
            }

            // A copy duplicates the other mode's workflow for this mode.
            input.copyOfModeId != null -> {
                // The source mode must belong to the same workspace and still have an assigned
                // workflow.
                val source = modes.findByIdOrNull(input.copyOfModeId)
                    ?.takeIf { it.workspaceId == input.workspaceId }
                    ?: throw ResearchModeNotFoundException(input.copyOfModeId)
                val sourceWorkflowId = source.workflowId ?: throw ResearchModeWorkflowMissingException(source.name)
                val sourceAssignment = assignments.findByWorkspaceIdAndWorkflowId(input.workspaceId, sourceWorkflowId)
                    ?: throw ResearchModeWorkflowMissingException(source.name)
                // The copy is named "Research: <name>" unless a workflow in this workspace already
                // has that name.
                val taken = "Research: $name"
                val copyName = if (assignments.existsByWorkspaceIdAndWorkflowName(input.workspaceId, taken)) {
                    null
                } else {
                    taken
                }
                // Without a free name the duplicate gets its default name.
                val duplicated = workflowApi.duplicateWorkflow(requireNotNull(sourceAssignment.id), copyName)
                // The copy is marked hidden.
                assignments.findByIdOrNull(duplicated.id)?.workflow?.hidden = true
                // The mode stores the id of the duplicate's workflow, not the source's, so editing
                // one leaves the other alone.
                duplicated.workflowId
            }

            else -> throw ResearchModeWorkflowNotChosenException()
        }

        // New modes go after the last one. Example: positions 0, 1 and 4 give 5; a workspace with
        // no modes gives 0.
        val position = (modes.findByWorkspaceIdOrderByPositionAscIdAsc(input.workspaceId)
            .maxOfOrNull { it.position } ?: -1) + 1
        val mode = modes.save(
            ResearchMode(
                workspaceId = input.workspaceId,
                kind = ResearchModeKind.CUSTOM,
                name = name,
                workflowId = workflowId,
                position = position,
            ),
        )
        auditRecorder.record(input.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Research mode $name added")
        return describe(mode)
    }

    /** Removes a custom mode; seeded modes cannot be deleted. */
    @MutationMapping
    @Transactional
    fun deleteResearchMode(@Argument id: Long): Boolean {
        // A mode that is missing or not visible gives false.
        val found = modes.findByIdOrNull(id)
            ?.takeIf { access.canSee(it.workspaceId) }
            ?: return false
        // Only CUSTOM modes can be removed. Any other kind throws, naming the mode.
        if (found.kind != ResearchModeKind.CUSTOM) throw ResearchModeSeededException(found.name)
        // Only the mode row is deleted here. Its workflow is not touched by this method.
        modes.delete(found)
        auditRecorder.record(found.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Research mode ${found.name} removed")
        return true
    }

    /** Settles a research stuck RUNNING over an already-finished execution, by re-reading it. */
    private fun caughtUp(research: Research): Research {
        // Only a row marked RUNNING, with an execution that exists and is no longer RUNNING, is
        // settled. Every other case returns the input unchanged.
        if (research.status != ResearchStatus.RUNNING) return research
        val executionId = research.executionId ?: return research
        val execution = executions.findByIdOrNull(executionId) ?: return research
        if (execution.status == ExecutionStatus.RUNNING) return research
        // Settling is done by ResearchRuns. The row is then read again to pick up its new status,
        // falling back to the stale copy if it has gone.
        following.settle(executionId)
        return researches.findByIdOrNull(requireNotNull(research.id)) ?: research
    }

    /** Cleans the website picks into distinct, trimmed, bounded entries. */
    private fun websites(given: List<String>?): List<String> {
        // Null becomes empty. Entries are trimmed, blanks dropped and duplicates removed before
        // the limit of 50 is checked, so repeated entries do not count toward it. Each entry may
        // be at most 500 characters.
        val cleaned = (given ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (cleaned.size > MOST_WEBSITES) throw ResearchTooManyWebsitesException(MOST_WEBSITES)
        if (cleaned.any { it.length > MOST_WEBSITE }) throw ResearchWebsiteTooLongException(MOST_WEBSITE)
        return cleaned
    }

    /**
     * The document picks resolved against the workspace's saved artifacts — one
     * that is gone or not readable is rejected rather than silently dropped.
     */
    private fun pickedDocuments(
        readable: Map<Long, SavedArtifact>,
        given: List<Long>?,
    ): List<SavedArtifact> = (given ?: emptyList()).distinct().map { id ->
        val artifact = readable[id]
            ?.takeIf { ResearchDocuments.readable(it.contentType) }
            ?: throw ResearchDocumentNotFoundException(id)
        artifact
    }

    /**
     * A mode whose workflow is gone or unassigned shows no workflow and is not reviewable.
     */
    private fun describe(mode: ResearchMode): ResearchModeView {
        val assignment = mode.workflowId
            ?.let { assignments.findByWorkspaceIdAndWorkflowId(mode.workspaceId, it) }
        return ResearchModeView(
            id = requireNotNull(mode.id),
            kind = mode.kind,
            name = mode.name,
            workflowId = assignment?.workflow?.id,
            workflowName = assignment?.workflow?.name,
            reviewable = assignment?.workflow?.id?.let { seeding.reviews(it) } ?: false,
        )
    }

    /**
     * Builds a research's view. The estimated flag adds the costlier parts: the time estimate, the
     * parent's question and the follow-up list.
     */
    private fun describe(research: Research, estimated: Boolean = false): ResearchView {
        val id = requireNotNull(research.id)
        val running = research.status == ResearchStatus.RUNNING
        // Unparseable sources JSON becomes an empty map, so the view shows no websites or
        // documents.
        val spec = runCatching { mapper.readValue(research.sources, Map::class.java) }.getOrNull()
            ?: emptyMap<Any, Any>()
        fun list(key: String) = (spec[key] as? List<*>).orEmpty().map { it.toString() }
        // The names of all picked documents, read in one query.
        val ids = (list("documentsInclude") + list("documentsExclude")).mapNotNull { it.toLongOrNull() }
        // Example: the ids 3 and 7, where artifact 7 has been deleted, show as the name of
        // artifact 3 and "#7". An empty id list skips the query.
        val docNames = if (ids.isEmpty()) {
            emptyMap<Long, String>()
        } else {
            saved.findAllById(ids).associate { requireNotNull(it.id) to it.name }
        }
        fun names(key: String) = list(key).mapNotNull { it.toLongOrNull() }.map { docNames[it] ?: "#$it" }
        // An artifact that has been deleted leaves the file name and the URL fields null.
        val artifact = research.artifactId?.let { saved.findByIdOrNull(it) }
        return ResearchView(
            id = id,
            workspaceId = research.workspaceId,
            question = research.question,
            modeId = research.modeId,
            modeName = research.modeName,
            workflowId = research.workflowId,
            workflowName = research.workflowName,
            modelId = research.modelId,
            modelName = research.modelName,
            language = research.language,
            outputFormat = research.outputFormat,
            websitesInclude = list("websitesInclude"),
            websitesExclude = list("websitesExclude"),
            documentsInclude = names("documentsInclude"),
            documentsExclude = names("documentsExclude"),
            useWebSearch = research.useWebSearch,
            includeImages = research.includeImages,
            images = imagesOf(research.foundImages),
            status = research.status,
            executionId = research.executionId,
            result = research.result,
            progress = progressOf(research.progress),
            sources = sourcesOf(research.foundSources),
            fileName = artifact?.name,
            fileUrl = artifact?.let { "/api/artifacts/${it.id}" },
            artifactId = artifact?.id,
            artifactKey = artifact?.id?.let { "SAVED-$it" },
            previewUrl = artifact?.let { "/api/artifacts/${it.id}/preview" },
            error = research.error,
            startedBy = research.startedBy,
            startedAt = research.startedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            finishedAt = research.finishedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            earlierExecutionIds = following.earlierRunsOf(research),
            draft = if (running) drafts.of(id) else null,
            // The estimate is only worked out for a single research's view.
            estimatedSecondsLeft = if (running && estimated) estimates.secondsLeft(research) else null,
            review = research.review,
            reviewerModelId = research.reviewerModelId,
            reviewerModelName = research.reviewerModelName,
            plannerAgentId = research.plannerAgentId,
            plannerAgentName = research.plannerAgentName,
            writerAgentId = research.writerAgentId,
            writerAgentName = research.writerAgentName,
            reviewerAgentId = research.reviewerAgentId,
            reviewerAgentName = research.reviewerAgentName,
            agentMode = research.agentMode,
            reviewRounds = pipeline.reviewRoundsFrom(research.reviewRounds),
            followUps = followUps.of(research.followUps),
            followUpCount = research.followUpCount,
            parentId = research.parentResearchId,
            parentQuestion = if (estimated) {
                // The parent's question is looked up only for the single view. A deleted parent
                // gives null.
                research.parentResearchId?.let { researches.findByIdOrNull(it)?.question }
            } else {
                null
            },
            // The follow-ups are only listed on a single research's view.
            children = if (estimated) {
                // Children are listed oldest first, with ties broken by id.
                researches.findByParentResearchIdOrderByStartedAtAscIdAsc(id).map {
                    ResearchChildView(id = requireNotNull(it.id), question = it.question, status = it.status)
                }
            } else {
                emptyList()
            },
        )
    }

    /** The live progress of a running research, from its saved JSON note. */
    private fun progressOf(serialized: String?): ResearchProgressView? {
        // Null, unparseable or non-object JSON gives no progress at all. Missing fields fall back
        // to an empty step, empty lists and zero counts.
        serialized ?: return null
        val parsed = runCatching { mapper.readTree(serialized) }.getOrNull() ?: return null
        if (!parsed.isObject) return null
        // Only text entries are kept from the named array, and anything else in it is skipped.
        fun strings(key: String) = parsed.path(key).mapNotNull { node -> node.takeIf { it.isTextual }?.stringValue() }
        return ResearchProgressView(
            step = parsed.path("step").takeIf { it.isTextual }?.stringValue().orEmpty(),
            subQuestions = strings("subQuestions"),
            searched = strings("searched"),
            level = parsed.path("level").takeIf { it.isNumber }?.intValue() ?: 0,
            sourcesRead = parsed.path("sourcesRead").takeIf { it.isNumber }?.intValue() ?: 0,
            stage = parsed.path("stage").takeIf { it.isTextual }?.let { node ->
                runCatching { ResearchStage.valueOf(node.stringValue()) }.getOrNull()
            },
            reading = parsed.path("reading").takeIf { it.isObject }?.let { reading ->
                fun text(key: String) = reading.path(key).takeIf { it.isTextual }?.stringValue()
                // A reading block counts only if it has a text url. The title falls back to the
                // url, and the kind falls back to "WEB". An unknown stage name gives a null stage.
                text("url")?.let { url ->
                    ResearchReadingView(
                        title = text("title") ?: url,
                        url = url,
                        kind = text("kind") ?: "WEB",
                    )
                }
            },
        )
    }

    /** The images a research found, from their saved JSON array. */
    private fun imagesOf(serialized: String?): List<ResearchImageView> = (serialized?.let {
        // Null, unparseable or non-array JSON gives no images. Each image's preview link is its
        // delivery link followed by "/preview".
        runCatching { mapper.readTree(it) }.getOrNull()?.takeIf { tree -> tree.isArray }
    }?.let(ResearchPipeline::imagesOf) ?: emptyList()).map { image ->
        ResearchImageView(
            image.number,
            image.caption,
            image.url,
            image.page,
            image.contentType,
            image.sizeBytes,
            image.width,
            image.height,
            image.artifactId,
            ResearchDelivery.linkOf(image),
            "${ResearchDelivery.linkOf(image)}/preview",
        )
    }

    /** The sources a research found, from their saved JSON array; entries without a url are skipped. */
    private fun sourcesOf(serialized: String?): List<ResearchSourceView> {
        // Null, unparseable or non-array JSON gives an empty list.
        val parsed = serialized?.let { runCatching { mapper.readTree(it) }.getOrNull() }
        if (parsed == null || !parsed.isArray) return emptyList()
        return parsed.mapNotNull { element ->
            val url = element.path("url").takeIf { it.isTextual }?.stringValue() ?: return@mapNotNull null
            // A missing number becomes 0, a missing title becomes the url, and a missing kind
            // becomes "WEB".
            ResearchSourceView(
                number = element.path("number").takeIf { it.isNumber }?.intValue() ?: 0,
                title = element.path("title").takeIf { it.isTextual }?.stringValue() ?: url,
                url = url,
                kind = element.path("kind").takeIf { it.isTextual }?.stringValue() ?: "WEB",
                notes = element.path("notes").takeIf { it.isTextual }?.stringValue().orEmpty(),
            )
        }
    }

    /**
     * These limits are checked by the methods above, and reaching past them throws the matching
     * exception.
     */
    private companion object {
        /** How many documents the picker lists: at most, and by default. */
        const val MOST_DOCUMENTS_SHOWN = 100
        const val DOCUMENTS_SHOWN = 20

        /**
         * The limits on a mode name, the number of websites, a single website entry and a trimmed
         * question.
         */
        const val MOST_MODE_NAME = 100
        const val MOST_WEBSITES = 50
        const val MOST_WEBSITE = 500
        const val MOST_QUESTION = 20_000

        /** How much of a question an audit entry quotes. */
        const val MOST_AUDITED = 120
    }
}
