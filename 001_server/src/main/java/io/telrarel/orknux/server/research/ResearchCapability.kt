package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.agent.WorkspaceChatModels
import io.telrarel.orknux.server.embedded.EmbeddedCapability
import io.telrarel.orknux.server.embedded.EmbeddedFunction
import io.telrarel.orknux.server.embedded.EmbeddedParam
import io.telrarel.orknux.server.embedded.EmbeddedTool
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.ScriptResult

import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The deep research pipeline as workflow functions: `research_plan` breaks a
 * question into search queries, `research_gather` searches and reads what they
 * turn up and notes what it found, `research_followUp` goes deeper,
 * `research_write` writes a report citing numbered sources, `research_review`
 * has a second model review it, `research_save` saves it on the Artifacts page,
 * and `research_run` researches a question in one step.
 *
 * It is NOT an agent tool: `tools()` is empty, so an agent cannot reach it.
 */
@Component
class ResearchCapability(
    private val pipeline: ResearchPipeline,
    private val delivery: ResearchDelivery,
    private val researches: ResearchRepository,
    private val chatModels: WorkspaceChatModels,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
    private val reviewRounds: ResearchReviewRounds,
    private val followUps: ResearchFollowUps
) : EmbeddedCapability {

    /**
     * KEY is also the prefix of every function name this capability lists: research_<step>.
     */
    override val key = KEY
    override val name = "Research"

    /** A workflow capability, not an agent tool: there is nothing for an agent to call. */
    override fun tools(): List<EmbeddedTool> = emptyList()

    override fun functions(): List<EmbeddedFunction> = listOf(
        EmbeddedFunction(
            PLAN,
            "A research's first step: breaks the question into search queries. Answers them as queries.",
            params = listOf(P_RESEARCH, P_QUESTION, P_MODEL, P_SUB_QUESTIONS)
        ),
        EmbeddedFunction(
            GATHER,
            "A research's second step: reads the documents named, then searches every query and reads and notes what it finds." +
                " Answers what it gathered, for Follow up and Write.",
            params = listOf(
                P_RESEARCH, P_QUESTION, P_MODEL,
                P_WEBSITES_INCLUDE, P_WEBSITES_EXCLUDE, P_DOCUMENTS_INCLUDE,
                P_QUERIES, P_RESULTS_PER_QUERY, P_MAX_SOURCES, P_MAX_PAGES_PER_SOURCE, P_WEB_SEARCH, P_INCLUDE_IMAGES
            )
        ),
        EmbeddedFunction(
            FOLLOW_UP,
            "A research's third step: asks follow-up questions from what was gathered and searches and reads those, to the depth given." +
                " Answers everything gathered so far.",
            params = listOf(
                P_RESEARCH, P_QUESTION, P_MODEL,
                P_WEBSITES_INCLUDE, P_WEBSITES_EXCLUDE,
                P_GATHERED, P_BREADTH, P_DEPTH, P_WEB_SEARCH
            )
        ),
        EmbeddedFunction(
            WRITE,
            "A research's fourth step: writes the report from what was gathered, citing numbered sources." +
                " Answers the report in Markdown and the sources it cites.",
            params = listOf(P_RESEARCH, P_QUESTION, P_MODEL, P_LANGUAGE, P_DOCUMENTS_EXCLUDE, P_GATHERED)
        ),
        EmbeddedFunction(
            REVIEW,
            "A research's review: a second model reads the report against the plan and the notes on its sources, " +
                "and the writer revises it where asked, for as many rounds as the workspace allows." +
                " Answers the report as the review left it and what each round said.",
            params = listOf(
                P_RESEARCH, P_QUESTION, P_MODEL, P_REVIEWER_MODEL, P_LANGUAGE, P_EXCLUDED_NAMES,
                P_PLAN, P_GATHERED, P_REPORT, P_WRITER_AGENT, P_REVIEWER_AGENT
            )
        ),
        EmbeddedFunction(
            SAVE,
            "A research's last step: saves the report on the Artifacts page as a PDF or a document, " +
                "with the numbered list of the sources it cites after it " +
                "where it is handed what was gathered." +
                " Answers the report, its sources and the file's id and name, or why it could not be saved.",
            params = listOf(P_RESEARCH, P_QUESTION, P_REPORT, P_OUTPUT_FORMAT, P_CITED, P_REVIEWED)
        ),
        EmbeddedFunction(
            RUN,
            "Researches a question in one step: plans sub-questions, searches and reads the web and the documents named, " +
                "goes deeper with follow-up questions, and writes a report citing its sources." +
                " Answers the report in Markdown and the sources it cites.",
            params = RUN_PARAMS
        )
    )

    /**
     * Every function here is reached through call, never run. Run always answers this error as
     * JSON, whatever the name.
     */
    override fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?): String =
        mapper.writeValueAsString(mapOf("error" to "research_$name is a workflow function, not a tool."))

    override fun call(name: String, arguments: List<String>, workspaceId: Long, sessionId: Long?): ScriptResult? {
        // Null tells the caller this capability has no function of that name. Any other name is
        // handled here, including RUN, which falls through to the else branch below.
        if (functions().none { it.name == name }) return null
        val given = Given(functions().first { it.name == name }, arguments)
        val started = System.currentTimeMillis()
        val log = ResearchLog(tuning.get(Tunable.SCRIPT_LOG_LINES))

        fun ResearchLog.failed(started: Long, reason: String): ScriptResult.Failed =
            ScriptResult.Failed(reason, System.currentTimeMillis() - started, logs = lines())

        fun ResearchLog.answered(started: Long, value: Any?): ScriptResult.Returned =
            ScriptResult.Returned(mapper.writeValueAsString(value), System.currentTimeMillis() - started, lines())

        // The question is checked before everything else, SAVE included, because save names the
        // delivered file after it.
        val question = given.text(QUESTION) ?: return log.failed(started, "needs a question.")

        // A research that belongs to ANOTHER workspace is ignored like one
        // that isn't there.
        val research = given.text(RESEARCH)?.toLongOrNull()
            ?.takeIf { researches.findByIdOrNull(it)?.workspaceId == workspaceId }

        // SAVE does not go on to the model: what it saves is what the steps
        // before it gathered and wrote.
        if (name == SAVE) return log.answered(started, save(given, workspaceId, research, question, log))

        // A model this workspace cannot use fails the call.
        val model = given.text(MODEL)?.toLongOrNull()?.let { chatModels.usable(workspaceId, it)?.id }
            ?: return log.failed(
                started,
                "needs a chat model this workspace can use: the research names the one it was started with."
            )

        // The language is matched case-insensitively, so "academic" works as well as "ACADEMIC".
        // An unknown value falls back to FORMAL instead of failing the step.
        val language = given.text(LANGUAGE)?.let { raw -> runCatching { ResearchLanguage.valueOf(raw.uppercase()) }.getOrNull() }
            ?: ResearchLanguage.FORMAL
        val request = ResearchAsked(
            workspaceId = workspaceId,
            researchId = research,
            question = question,
            language = language,
            modelId = model,
            websitesInclude = given.texts(WEBSITES_INCLUDE),
            websitesExclude = given.texts(WEBSITES_EXCLUDE),
            documentsInclude = given.texts(DOCUMENTS_INCLUDE).mapNotNull { it.toLongOrNull() },
            documentsExclude = given.texts(DOCUMENTS_EXCLUDE).mapNotNull { it.toLongOrNull() },
            webSearch = given.flag(WEB_SEARCH),
            // Whether THIS run looks for images, if it is said, and else the
            // research's own saved choice.
            includeImages = given.given(INCLUDE_IMAGES)
                ?: research?.let(researches::findByIdOrNull)?.includeImages
                ?: false
        )

        // A stage that reads nothing, or whose model does not answer, fails
        // the step with its own message.
        return try {
            // RUN is not listed here: it and any other declared name land in the else branch.
            when (name) {
                PLAN -> {
                    // A plan always asks for at least one query. An argument of 0 or below is
                    // raised to 1, while an absent one uses the declared default of 3.
                    val queries = pipeline.plan(request, given.number(SUB_QUESTIONS).coerceAtLeast(1), log)
                    log.answered(started, mapOf("queries" to queries))
                }
                GATHER -> {
                    // The queries as a list, else as text to read a list from;
                    // a step that says neither searches the question itself.
                    val queries = given.texts(QUERIES)
                        .ifEmpty { given.text(QUERIES)?.let { pipeline.listFrom(it) }.orEmpty() }
                        .ifEmpty { listOf(question) }
                    // The queries are recorded before gathering starts, so the research shows its
                    // plan even if gather then throws.
                    pipeline.planned(research, queries)
                    // The limits are clamped in limits(). For example, maxSources 50 with a
                    // RESEARCH_SOURCES_MOST of 20 reads at most 20 sources, and 0 reads 1.
                    val gathered = pipeline.gather(request, queries, limits(given), log)
                    log.answered(started, shapeOf(gathered))
                }
                REVIEW -> {
                    // What the research gathered, and the report it wrote, are
                    // named as the maps their steps answered.
                    val gathered = pipeline.gatheredFrom(given.node(GATHERED))
                        ?: return log.failed(started, "needs what was gathered: point its gathered at Follow up's output.")
                    // A blank draft counts as no draft. Otherwise an empty string would be handed
                    // to the reviewer to revise.
                    val draft = given.text(REPORT)?.takeIf { it.isNotBlank() }
                        ?: return log.failed(started, "needs the report to review: point its report at Write's draft.")
                    val reviewer = given.text(REVIEWER_MODEL)?.toLongOrNull()
                        ?.let { chatModels.usable(workspaceId, it)?.id }
                        ?: return log.failed(
                            started,
                            "needs a chat model this workspace can use to review with: the research names the one it was started with."
                        )
                    // The plan's queries, for the reviewer to check the report
                    // answers them.
                    val searched = given.texts(QUERIES)
                        .ifEmpty { given.text(QUERIES)?.let { pipeline.listFrom(it) }.orEmpty() }
                    // The number of rounds comes from the workspace through reviewRounds, not from
                    // the step. A caller cannot ask for more rounds than the workspace allows.
                    val reviewed = pipeline.review(
                        request, reviewer, searched, gathered, draft,
                        excluded = given.text(EXCLUDED_NAMES).orEmpty(),
                        rounds = reviewRounds.of(workspaceId),
                        said = log,
                        writerAgentId = given.text(WRITER_AGENT)?.toLongOrNull(),
                        reviewerAgentId = given.text(REVIEWER_AGENT)?.toLongOrNull()
                    )
                    // revised says whether any round revised the report.
                    log.answered(
                        started,
                        linkedMapOf(
                            "report" to reviewed.report,
                            "rounds" to reviewed.rounds,
                            "revised" to reviewed.rounds.any { it.revised }
                        )
                    )
                }
                WRITE -> {
                    val gathered = pipeline.gatheredFrom(given.node(GATHERED))
                        ?: return log.failed(started, "needs what was gathered: point its gathered at that step's output.")
                    log.answered(started, reportOf(pipeline.write(request, gathered, log)))
                }
                FOLLOW_UP -> {
                    val gathered = pipeline.gatheredFrom(given.node(GATHERED))
                        ?: return log.failed(started, "needs what Gather found: point its gathered at that step's output.")
                    val deepened = pipeline.followUp(
                        request,
                        gathered,
                        given.number(BREADTH).coerceAtLeast(0),
                        given.number(DEPTH).coerceAtLeast(1),
                        log
                    )
                    // This throws ResearchNothingReadException when the deeper search read
                    // nothing. That makes the step fail here instead of at Write.
                    pipeline.requireRead(deepened)
                    // The stage is moved to WRITE only after the read has been checked, so a
                    // failed follow-up never shows the research as writing.
                    pipeline.note(research, ResearchStage.WRITE, "Writing the report")
                    log.answered(started, shapeOf(deepened))
                }
                else -> {
                    // Each call to limits(given) builds the same values from the same arguments,
                    // so reading the three fields separately gives a consistent set.
                    val knobs = ResearchKnobs(
                        subQuestions = given.number(SUB_QUESTIONS).coerceAtLeast(1),
                        breadth = given.number(BREADTH).coerceAtLeast(0),
                        depth = given.number(DEPTH).coerceAtLeast(1),
                        resultsPerQuery = limits(given).resultsPerQuery,
                        maxSources = limits(given).maxSources,
                        maxPagesPerSource = limits(given).maxPagesPerSource
                    )
                    val found = pipeline.run(request, knobs, log)
                    log.answered(started, reportOf(found))
                }
            }
        } catch (failure: ResearchNothingReadException) {
            // Both exceptions end the step as a Failed result with the log lines kept. Any other
            // exception propagates to the caller.
            log.failed(started, failure.message ?: "read nothing.")
        } catch (refused: ResearchModelFailedException) {
            ScriptResult.Failed(refused.message ?: "the model did not answer", System.currentTimeMillis() - started, false, log.lines())
        }
    }

    /**
     * Saves the report on the Artifacts page as a PDF or a document, with the
     * numbered sources it cites listed after it where it is handed what was
     * gathered.
     *
     * The report saved is `reviewed` where it is given and not blank, else
     * `report`. Answers what it saved, or why it could not.
     */
    private fun save(given: Given, workspaceId: Long, research: Long?, question: String, log: ResearchLog): Map<String, Any?> {
        // A blank reviewed report falls back to report, so a review that answered nothing does not
        // replace a written report with an empty file.
        val reported = given.text(REVIEWED)?.takeIf { it.isNotBlank() }
            ?: given.text(REPORT)
            ?: run {
                // This is answered, not failed: save reports the missing report as an "error" key
                // in a normal result.
                log.warn("There is no report to save")
                return mapOf("error" to "There is no report to save.")
            }
        val gathered = pipeline.gatheredFrom(given.node(GATHERED))
        // Without what was gathered the report is saved exactly as it was handed.
        val cited = gathered?.sources
        // The report is trimmed only when the sources are appended to it. Without what was
        // gathered, reported is passed through untouched.
        val report = cited?.let { found -> pipeline.withSources(reported.trim(), found) } ?: reported
        // The WRITE note is made only when sources were appended, because only then was the
        // report's final text put together here.
        if (cited != null) pipeline.note(research, ResearchStage.WRITE, "Report written")
        log.info("Report of ${report.length} characters" + if (cited != null) ", with ${cited.size} ${if (cited.size == 1) "source" else "sources"} listed after it" else ", saved as it was handed")
        // The images handed over, else the ones the research kept.
        val images = gathered?.images?.takeIf { it.isNotEmpty() }
            ?: research?.let(researches::findByIdOrNull)?.let { found -> pipeline.imagesFrom(found.foundImages) }.orEmpty()
        // A linked map keeps the keys in insertion order: report, then sources, then images. The
        // artifact or error keys are appended after them.
        val found = linkedMapOf<String, Any?>(
            "report" to ResearchDelivery.placed(report, images, ResearchDelivery::linkOf)
        )
        if (cited != null) {
            found["sources"] = cited.map { hit ->
                mapOf("number" to hit.number, "title" to hit.title, "url" to hit.url)
            }
        }
        // The format asked for, else the research's own, else a document.
        val format = given.text(OUTPUT_FORMAT)
            ?.let { text -> runCatching { ResearchOutputFormat.valueOf(text.uppercase()) }.getOrNull() }
            ?: research?.let(researches::findByIdOrNull)?.outputFormat
            ?: ResearchOutputFormat.DOCUMENT
        pipeline.note(research, ResearchStage.SAVE, if (format == ResearchOutputFormat.PDF) "Saving the report as a PDF" else "Saving the report")
        if (images.isNotEmpty()) {
            // Only the numbers in the report that match a kept image are counted. For example,
            // with images 1 to 3 kept and a report citing 2 and 5, the log says "1 of 3".
            val used = ResearchDelivery.numbersIn(report).count { number -> images.any { image -> image.number == number.toInt() } }
            log.info("$used of ${images.size} kept ${if (images.size == 1) "image is" else "images are"} placed in the report")
            found["images"] = images.map { image ->
                mapOf("number" to image.number, "caption" to image.caption, "artifact" to image.artifactId)
            }
        }
        // Follow-ups are suggested before delivery, so they are made even when the file is
        // refused.
        followUps.suggest(research, report)
        // Both outcomes are recorded on the research with noteDelivered: an artifact id on
        // success, a reason on refusal. Either way the research is noted as finished.
        return when (val saved = delivery.deliver(workspaceId, question, format, report, images)) {
            is ResearchDelivery.Delivered.Saved -> {
                research?.let { id -> researches.noteDelivered(id, saved.artifactId, null) }
                log.info("Saved ${saved.fileName} on the Artifacts page as artifact ${saved.artifactId}")
                pipeline.note(research, ResearchStage.SAVE, "Finished")
                found + mapOf("artifact" to saved.artifactId, "file" to saved.fileName)
            }
            is ResearchDelivery.Delivered.Refused -> {
                research?.let { id -> researches.noteDelivered(id, null, saved.reason) }
                log.warn("Not saved as a ${if (format == ResearchOutputFormat.PDF) "PDF" else "document"}: ${saved.reason}")
                // A research run to a report has finished, whatever could then
                // not be done with the file.
                pipeline.note(research, ResearchStage.SAVE, "Finished without a file")
                found + mapOf("error" to saved.reason)
            }
        }
    }

    /**
     * resultsPerQuery and maxPagesPerSource have no upper bound here. Only maxSources is capped,
     * by the workspace tuning.
     */
    private fun limits(given: Given): ResearchLimits = ResearchLimits(
        resultsPerQuery = given.number(RESULTS_PER_QUERY).coerceAtLeast(1),
        maxSources = given.number(MAX_SOURCES).coerceIn(1, tuning.get(Tunable.RESEARCH_SOURCES_MOST)),
        maxPagesPerSource = given.number(MAX_PAGES_PER_SOURCE).coerceAtLeast(1)
    )

    /** A report with the sources it cites. */
    private fun reportOf(found: ResearchFound): Map<String, Any?> = mapOf(
        "report" to found.report,
        "sources" to found.sources.map { hit ->
            mapOf("number" to hit.number, "title" to hit.title, "url" to hit.url)
        }
    )

    /** What was gathered, as the map the next step takes, its keys in order. */
    private fun shapeOf(gathered: ResearchGathered): LinkedHashMap<String, Any?> = linkedMapOf(
        "notes" to pipeline.writerNotes(gathered),
        "sources" to gathered.sources.map { hit ->
            linkedMapOf(
                "number" to hit.number,
                "title" to hit.title,
                "url" to hit.url,
                "kind" to hit.kind,
                "notes" to hit.notes
            )
        },
        "findings" to gathered.findings.map { finding -> linkedMapOf("query" to finding.query, "sources" to finding.sources) },
        "searched" to gathered.searched,
        "seen" to gathered.seen,
        "pages" to gathered.pages,
        "level" to gathered.level,
        "refused" to gathered.refused,
        "images" to gathered.images,
        "limits" to linkedMapOf(
            "resultsPerQuery" to gathered.limits.resultsPerQuery,
            "maxSources" to gathered.limits.maxSources,
            "maxPagesPerSource" to gathered.limits.maxPagesPerSource
        )
    )

    /** An argument parsed as JSON; unparsable, JSON null or missing is null. */
    private fun parsed(argument: String?): JsonNode? = argument
        ?.let { raw -> runCatching { mapper.readTree(raw) }.getOrNull() }
        ?.takeUnless { node -> node.isNull || node.isMissingNode }

    /** One step's arguments, read by the position of the function's declared parameters. */
    private inner class Given(
        private val declared: EmbeddedFunction,
        arguments: List<String>
    ) {
        /**
         * Each declared parameter takes the argument at its own position, so the order of a
         * function's params list is the call's argument order. Arguments past the last parameter
         * are dropped, and a parameter with no argument maps to null. The names must differ within
         * one function, since toMap keeps only the last of any repeated key.
         */
        private val by: Map<String, JsonNode?> = declared.params
            .mapIndexed { index, param -> param.name to parsed(arguments.getOrNull(index)) }
            .toMap()

        /** An argument as the JSON it was written as. */
        fun node(key: String): JsonNode? = by[key]

        /** A String argument, trimmed; blank or absent is null (never the string "null"). */
        fun text(key: String): String? = by[key]
            ?.takeIf { it.isTextual || it.isNumber }
            ?.asString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        /** A JSON array argument read as its elements' strings; empty when not a list. */
        fun texts(key: String): List<String> =
            by[key]
                ?.takeIf { it.isArray }
                ?.mapNotNull { one ->
                    one.takeIf { node -> node.isTextual || node.isNumber }
                        ?.asString()
                        ?.trim()
                        ?.takeIf(String::isNotEmpty)
                }
                .orEmpty()

        /** A yes/no argument, or null when none was given or it is not one. */
        fun given(key: String): Boolean? = when (val node = by[key]) {
            // A JSON null never reaches here: parsed() already turns it into a Kotlin null.
            null -> null
            else -> when {
                node.isBoolean -> node.booleanValue()
                // Only "true" or "false" are accepted, in any case and with spaces trimmed. "yes"
                // or "1" give null, so the declared default or the research's own choice is used.
                node.isTextual -> node.stringValue().trim().lowercase().toBooleanStrictOrNull()
                else -> null
            }
        }

        /**
         * An on/off argument; absent or unreadable, the default the function
         * declared for it, else on.
         */
        fun flag(key: String): Boolean = given(key)
            ?: declared.params.firstOrNull { it.name == key }?.defaultJson?.toBooleanStrictOrNull()
            ?: true

        /** An Int argument, or the declared default when absent, unparsable, or the wrong shape, else 1. */
        fun number(key: String): Int =
            by[key]
                ?.let { node ->
                    when {
                        // A number argument is read as an Int, and a numeric string such as " 4 "
                        // reads as 4. Anything else falls back to the declared defaultJson, then
                        // to 1.
                        node.isNumber -> node.intValue()
                        node.isTextual -> node.stringValue().trim().toIntOrNull()
                        else -> null
                    }
                }
                ?: declared.params.firstOrNull { it.name == key }?.defaultJson?.toIntOrNull()
                ?: 1
    }

    companion object {
        const val KEY = "research"

        /** The function a step names is `research_<one of these>`. */
        const val PLAN = "plan"
        const val GATHER = "gather"
        const val FOLLOW_UP = "followUp"
        const val WRITE = "write"

        /** Saves a report on the Artifacts page as a PDF or a document. */
        const val SAVE = "save"

        /** A second model reads the report against the notes on its sources. */
        const val REVIEW = "review"

        /** Runs them all in one. */
        const val RUN = "run"

        const val FUNCTION_NAME = "research_run"

        /**
         * These are the parameters shared by a whole research, as opposed to those one step hands
         * the next.
         */
        val REQUEST: List<String> = listOf(
            RESEARCH, QUESTION, LANGUAGE, MODEL, OUTPUT_FORMAT, WEB_SEARCH,
            INCLUDE_IMAGES, WEBSITES_INCLUDE, WEBSITES_EXCLUDE, DOCUMENTS_INCLUDE, DOCUMENTS_EXCLUDE
        )

        /**
         * For example, functionName(GATHER) is "research_gather", and FUNCTION_NAME is
         * functionName(RUN).
         */
        fun functionName(step: String) = "research_$step"

        // Parameter names; their order in each function is the order its
        // positional arguments are read in.
        /** The research to keep up to date as it runs, by id; left out, the step only answers. */
        const val RESEARCH = "research"
        const val QUESTION = "question"
        const val LANGUAGE = "language"
        const val MODEL = "model"

        /** PDF or DOCUMENT; left out, what the research asked for. */
        const val OUTPUT_FORMAT = "outputFormat"
        const val WEBSITES_INCLUDE = "websitesInclude"
        const val WEBSITES_EXCLUDE = "websitesExclude"
        const val DOCUMENTS_INCLUDE = "documentsInclude"
        const val DOCUMENTS_EXCLUDE = "documentsExclude"
        const val SUB_QUESTIONS = "subQuestions"
        const val BREADTH = "breadth"
        const val DEPTH = "depth"
        const val RESULTS_PER_QUERY = "resultsPerQuery"
        const val MAX_SOURCES = "maxSources"
        const val MAX_PAGES_PER_SOURCE = "maxPagesPerSource"
        const val WEB_SEARCH = "webSearch"

        /** Whether the run looks for images at all; left out, what the research asked for. */
        const val INCLUDE_IMAGES = "includeImages"

        // Named arguments of the steps a site sequences itself: what the
        // previous step answered is handed to the next by naming it.
        /** Whether a review was asked for. */
        const val REVIEW_ASKED = "review"

        /** Review's argument: the model that reviews the report. */
        const val REVIEWER_MODEL = "reviewerModel"

        /** The agent behind each part of a research; left out, the part's own instructions alone. */
        const val PLANNER_AGENT = "plannerAgent"
        const val WRITER_AGENT = "writerAgent"
        const val REVIEWER_AGENT = "reviewerAgent"

        /** Review's argument: the documents not to use, by name, as the writer was told. */
        const val EXCLUDED_NAMES = "documentsExcludeNames"

        /** The report as Review left it; where given, Save saves it in place of the report. */
        const val REVIEWED = "reviewed"

        /** The search queries Plan wrote. */
        const val QUERIES = "queries"

        /** The map Gather or Follow up answered. */
        const val GATHERED = "gathered"

        /** The report Write answered - what Review reviews and Save saves. */
        const val REPORT = "report"
        /**
         * NOTES matches the "notes" key that shapeOf writes for the gathered map and for each of
         * its sources.
         */
        const val NOTES = "notes"

        private val P_RESEARCH = EmbeddedParam(
            RESEARCH, ValueType.NUMBER,
            "The research to keep up to date as it runs; left out, it is only answered."
        )
        /**
         * Required here describes the parameter. In call, a missing question fails the step with
         * "needs a question."
         */
        private val P_QUESTION = EmbeddedParam(QUESTION, ValueType.STRING, "What to research.", required = true)
        private val P_LANGUAGE = EmbeddedParam(LANGUAGE, ValueType.STRING, "ACADEMIC, COLLOQUIAL or FORMAL.")
        private val P_MODEL = EmbeddedParam(MODEL, ValueType.STRING, "The id of the chat model that plans, reads and writes.", required = true)
        private val P_OUTPUT_FORMAT = EmbeddedParam(
            OUTPUT_FORMAT, ValueType.STRING, "PDF or DOCUMENT; left out, what the research asked for."
        )
        private val P_WEBSITES_INCLUDE = EmbeddedParam(
            WEBSITES_INCLUDE, ValueType.ARRAY, "Websites to keep to; empty is the whole web."
        )
        private val P_WEBSITES_EXCLUDE = EmbeddedParam(WEBSITES_EXCLUDE, ValueType.ARRAY, "Websites never to read.")
        private val P_DOCUMENTS_INCLUDE = EmbeddedParam(
            DOCUMENTS_INCLUDE, ValueType.ARRAY, "Documents on the Artifacts page to read, by id."
        )
        private val P_DOCUMENTS_EXCLUDE = EmbeddedParam(DOCUMENTS_EXCLUDE, ValueType.ARRAY, "Documents never to use, by id.")
        // The defaults used when a step leaves these out.
        private val P_SUB_QUESTIONS = EmbeddedParam(
            SUB_QUESTIONS, ValueType.NUMBER, "How many search queries the question is broken into.", defaultJson = "3"
        )
        /**
         * For example, a breadth of 2 gives 2 follow-up queries per finding at the first deeper
         * level and 1 at the next.
         */
        private val P_BREADTH = EmbeddedParam(
            BREADTH, ValueType.NUMBER, "Follow-up queries per finding at the first deeper level; halved at each after.", defaultJson = "2"
        )
        /**
         * A depth of 1 runs no follow-up levels beyond the plan's queries.
         */
        private val P_DEPTH = EmbeddedParam(DEPTH, ValueType.NUMBER, "Levels of searching; 1 is the plan's queries only.", defaultJson = "1")
        private val P_RESULTS_PER_QUERY = EmbeddedParam(
            RESULTS_PER_QUERY, ValueType.NUMBER, "Search results looked at per query.", defaultJson = "5"
        )
        private val P_MAX_SOURCES = EmbeddedParam(MAX_SOURCES, ValueType.NUMBER, "The most sources read in all.", defaultJson = "10")
        private val P_MAX_PAGES_PER_SOURCE = EmbeddedParam(
            MAX_PAGES_PER_SOURCE, ValueType.NUMBER, "Pages read of one website or one document.", defaultJson = "1"
        )
        /**
         * Because of this default, flag(WEB_SEARCH) is on when the argument is absent or
         * unreadable.
         */
        private val P_WEB_SEARCH = EmbeddedParam(
            WEB_SEARCH, ValueType.BOOLEAN, "Whether to search the web; off reads only the documents and the websites to keep to.",
            defaultJson = "true"
        )
        // No default: left out, the research's own choice is used.
        private val P_INCLUDE_IMAGES = EmbeddedParam(
            INCLUDE_IMAGES, ValueType.BOOLEAN,
            "Whether to look for images the report may place, kept on the Artifacts page; left out, what the research asked for."
        )
        private val P_QUERIES = EmbeddedParam(QUERIES, ValueType.ARRAY, "The search queries Plan wrote.", required = true)
        /**
         * This is named QUERIES on purpose. The REVIEW branch reads the plan through
         * given.texts(QUERIES), so giving it another name would leave the reviewer with no queries
         * to check against.
         */
        private val P_PLAN = EmbeddedParam(QUERIES, ValueType.ARRAY, "The search queries Plan wrote, for the reviewer to check the report answers.")
        private val P_REVIEWER_MODEL = EmbeddedParam(REVIEWER_MODEL, ValueType.STRING, "The id of the chat model that reviews the report.", required = true)
        private val P_WRITER_AGENT = EmbeddedParam(WRITER_AGENT, ValueType.STRING, "The id of the agent that wrote the report and revises it; left out, the part's instructions alone, with no agent's own.")
        private val P_REVIEWER_AGENT = EmbeddedParam(REVIEWER_AGENT, ValueType.STRING, "The id of the agent that reviews the report; left out, the part's instructions alone, with no agent's own.")
        private val P_EXCLUDED_NAMES = EmbeddedParam(EXCLUDED_NAMES, ValueType.STRING, "The documents not to use, by name, as the writer was told.")
        private val P_REVIEWED = EmbeddedParam(REVIEWED, ValueType.STRING, "The report as Review left it; where given, it is saved in place of report.")
        private val P_GATHERED = EmbeddedParam(
            GATHERED,
            ValueType.MAP,
            "What Gather, or Follow up, answered.",
            required = true
        )
        private val P_REPORT = EmbeddedParam(
            REPORT,
            ValueType.STRING,
            "The report Write answered, in Markdown.",
            required = true
        )
        /**
         * This is named GATHERED because save reads given.node(GATHERED). It is a separate param
         * only to describe Follow up's output to the caller. Without that argument, cited is null
         * and the report is saved as it was handed.
         */
        private val P_CITED = EmbeddedParam(GATHERED, ValueType.MAP, "What Follow up answered, whose numbered sources are listed after the report; left out, the report is saved as it is.")

        /** The parameters `run` is listed with. */
        private val RUN_PARAMS = listOf(
            P_RESEARCH, P_QUESTION, P_LANGUAGE, P_MODEL,
            P_WEBSITES_INCLUDE, P_WEBSITES_EXCLUDE, P_DOCUMENTS_INCLUDE, P_DOCUMENTS_EXCLUDE,
            P_SUB_QUESTIONS, P_BREADTH, P_DEPTH,
            P_RESULTS_PER_QUERY, P_MAX_SOURCES, P_MAX_PAGES_PER_SOURCE, P_WEB_SEARCH
        )
    }
}
