package io.telrarel.orknux.server.research

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.TunableArithmetic
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.SavedArtifactRepository
import io.telrarel.orknux.server.workflow.SavedArtifacts
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.io.ByteArrayInputStream
import java.net.URI
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

/**
 * The stages of a research - plan, gather, follow up, write and review - each callable on its own,
 * from what the one before it kept.
 */
@Component
class ResearchPipeline(
    private val models: ModelChatClient,
    private val web: ResearchWeb,
    private val documents: ResearchDocuments,
    private val saved: SavedArtifactRepository,
    private val savedArtifacts: SavedArtifacts,
    private val researches: ResearchRepository,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
    private val agents: AgentRepository,
    private val drafts: ResearchDrafts,
    private val sessions: LlmSessionRecorder,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** Plan, gather, follow up, then write - the whole of a research from the question on. */
    fun run(
        asked: ResearchAsked,
        knobs: ResearchKnobs,
        said: ResearchLog = ResearchLog.NONE,
    ): ResearchFound {
        val plan = plan(asked, knobs.subQuestions, said)
        val gathered = gather(asked, plan, knobs.limits, said)
        val deepened = followUp(asked, gathered, knobs.breadth, knobs.depth, said)
        val found = write(asked, deepened, said)
        note(asked.researchId, ResearchStage.WRITE, "Finished")
        return found
    }

    /** Break the question into the queries that will cover it. */
    fun plan(
        asked: ResearchAsked,
        subQuestions: Int,
        said: ResearchLog = ResearchLog.NONE,
    ): List<String> {
        val tracker = Tracker(asked.researchId, ResearchStage.PLAN)
        tracker.step("Planning the research")
        val planned =
            listFrom(
                ask(asked, PLAN, "Question: ${asked.question}\nWrite exactly $subQuestions search queries."),
            ).take(subQuestions).ifEmpty { listOf(asked.question) }
        tracker.planned(planned)
        planned.forEach { said.info("Planned query: $it") }
        return planned
    }

    /** Note a plan written elsewhere, in the same shape [plan] notes its own. */
    fun planned(researchId: Long?, queries: List<String>) {
        Tracker(researchId, ResearchStage.PLAN).planned(queries)
    }

    /** Refuse to go on from a gathering that read no source. */
    fun requireRead(gathered: ResearchGathered) {
        if (gathered.sources.isEmpty()) throw ResearchNothingReadException(nothingRead(gathered))
    }

    /**
     * Read what was found: the documents picked, then the searches the question was broken into -
     * or, with web search off, the websites to keep to.
     *
     * A search refused for every query, with no source read, is refused here, before anything is
     * written.
     */
    fun gather(
        asked: ResearchAsked,
        queries: List<String>,
        limits: ResearchLimits,
        said: ResearchLog = ResearchLog.NONE,
    ): ResearchGathered {
        val tracker = Tracker(asked.researchId, ResearchStage.GATHER)
        val reading = Reading(limits, said)
        // Documents from another workspace are dropped even when their id was asked for. The order
        // read is the order the repository returns.
        saved.findAllById(asked.documentsInclude)
            .filter { it.workspaceId == asked.workspaceId }
            .forEach { document ->
                if (reading.stopped()) return@forEach
                tracker.reading(document.name, "/api/artifacts/${document.id}", kind = "DOCUMENT")
                val text = documents.text(document)?.trim().orEmpty()
                if (text.isEmpty()) {
                    said.info("Skipped document ${document.name}: it has no text to read")
                    return@forEach
                }
                // A document is paged as a web page is, under the same cap.
                val pageText =
                    text.chunked(tuning.get(Tunable.RESEARCH_PAGE_CHARACTERS)).take(limits.maxPagesPerSource)
                val notes = noted(asked, asked.question, document.name, pageText.joinToString("\n\n"))
                if (notes == null) {
                    tracker.notReading()
                    said.info("Skipped document ${document.name}: the model noted nothing in it on the question")
                    return@forEach
                }
                // Numbered with the web sources: a source cited is a source listed, whatever sort of thing it is.
                reading.sources += ResearchSource(
                    number = reading.sources.size + 1,
                    title = document.name,
                    url = "/api/artifacts/${document.id}",
                    kind = "DOCUMENT",
                    notes = notes,
                )
                said.info(
                    "Read document ${document.name} (${pageText.size} " +
                        (if (pageText.size == 1) "page" else "pages") + ") as source ${reading.sources.size}",
                )
                tracker.read(reading.sources)
                if (asked.includeImages) {
                    documents.pictures(document, tuning.get(Tunable.RESEARCH_IMAGES_MOST)).forEach {
                        reading.pictures += Picture(it.hit, it.bytes, fromDocument = true)
                    }
                }
            }
        // With web search off, only the documents and the websites to keep to are read.
        if (!asked.webSearch) {
            said.info("Web search is off: reading only the documents and the websites to keep to")
            visit(asked, reading, tracker)
            if (asked.includeImages) reading.images += pictures(asked, reading, tracker)
            // Level 1 with no findings. followUp then asks nothing, because web search is off.
            return reading.gathered(findings = emptyList(), level = 1)
        }
        // The plan can repeat a question, and a question searched twice reads pages for notes already taken.
        val planned = queries.distinct()
        said.info("${planned.size} ${if (planned.size == 1) "query" else "queries"} to search: ${planned.joinToString("; ")}")
        val findings = search(asked, reading, planned, level = 1, tracker = tracker)
        // Every query refused and no source read: there is nothing to write from.
        if (reading.sources.isEmpty() && planned.isNotEmpty() && reading.refusals >= planned.size) {
            throw ResearchNothingReadException(
                "read no source: the search answered ${reading.refused.joinToString("; ") { "\"$it\"" }} " +
                    "to ${if (planned.size == 1) "the query" else "all ${planned.size} queries"}.",
            )
        }
        if (asked.includeImages) reading.images += pictures(asked, reading, tracker)
        return reading.gathered(findings, level = 1)
    }

    /**
     * Keep the pictures of what was read - the image search's hits on the question, then what the
     * pages and documents read carried - as artifacts of the workspace, up to the most a research
     * keeps.
     */
    private fun pictures(asked: ResearchAsked, reading: Reading, tracker: Tracker): List<ResearchImage> {
        val said = reading.said
        fun skip(url: String, why: String) = said.info("Skipped image $url: $why")
        val most = tuning.get(Tunable.RESEARCH_IMAGES_MOST)
        val mostMb = tuning.get(Tunable.RESEARCH_IMAGE_MB)
        val smallest = tuning.get(Tunable.RESEARCH_IMAGE_PIXELS)
        // Images are looked for only after at least one source was read.
        if (reading.sources.isEmpty()) {
            said.info("Looked for no images: no source was read")
            return emptyList()
        }
        tracker.step("Looking for images")
        val found = mutableListOf<Picture>()
        // The image search's hits come first, then the pictures of what was read.
        if (asked.webSearch) {
            // Always the question itself, whatever the plan searched.
            val query = scoped(
                asked.question.trim().lineSequence().first().take(MOST_IMAGE_QUERY),
                asked.websitesInclude,
            )
            // Twice the cap asked for: not every hit is one to keep.
            web.searchImages(asked.workspaceId, query, TunableArithmetic.times(most, 2))
                .onSuccess { hits ->
                    said.info("Searched images for \"$query\": ${hits.size} ${if (hits.size == 1) "result" else "results"}")
                    found += hits.map { Picture(it) }
                }
                .onFailure { said.warn("Searched images for \"$query\": the search answered \"${it.message?.trim().orEmpty()}\"") }
        } else {
            said.info("Web search is off: looking for images only on the pages and documents read")
        }
        found += reading.pictures
        val kept = mutableListOf<ResearchImage>()
        val tried = mutableSetOf<String>()
        for (picture in found) {
            // The cap is checked before each candidate, so at most `most` images are kept even
            // when more hits came back.
            if (kept.size >= most) {
                said.info("Stopped looking for images at ${kept.size}, the most a research keeps")
                break
            }
            val url = picture.hit.url
            // Each address is tried once, even when it turned up both as a hit and on a page read.
            if (!tried.add(url)) continue
            // The page too: an allowed page can carry an image from anywhere. A picture out of a
            // document is held to no website.
            if (!picture.fromDocument) {
                // Both the image's own host and the page it was found on must be free of the
                // websites to avoid. Either one being excluded skips it.
                val far = listOfNotNull(hostOf(url), picture.hit.page?.let(::hostOf))
                    .firstOrNull { !allowed(it, emptyList(), asked.websitesExclude) }
                if (far != null) {
                    skip(url, "$far is among the websites to avoid")
                    continue
                }
                // Judged by the page it was found on when there is one, else by its own address.
                val host = picture.hit.page?.let(::hostOf) ?: hostOf(url)
                if (host == null) {
                    skip(url, "it is not an address")
                    continue
                }
                if (!allowed(host, asked.websitesInclude, emptyList())) {
                    skip(url, "$host is not among the websites to keep to")
                    continue
                }
            }
            tracker.step("Fetching an image")
            // Bytes taken from a document are given an image/png type only to pass the served-type
            // check below. The type kept is still read from the bytes themselves.
            val fetched = picture.bytes?.let { ImageFetched.Fetched(it, "image/png") }
                ?: web.image(asked.workspaceId, url)
            when (fetched) {
                is ImageFetched.Fetched -> {
                    val bytes = fetched.bytes
                    val type = fetched.contentType?.substringBefore(';')?.trim()?.lowercase()
                        ?.takeIf { it.isNotEmpty() }
                    // A missing or non-image Content-Type is skipped before the bytes are looked
                    // at. Parameters such as "; charset" and the letter case are ignored.
                    if (type == null || !type.startsWith("image/")) {
                        skip(url, "it was served as ${type ?: "nothing it named"}, not an image")
                        continue
                    }
                    // What it is is read from the bytes, not from what it was served as.
                    val keptType = typeOf(bytes)
                    if (keptType == null) {
                        skip(url, "it was served as $type, and its bytes are not a PNG, JPEG or GIF")
                        continue
                    }
                    // The cap is in bytes. 5 MB allows 5 * 1,048,576 = 5,242,880 bytes. The Long
                    // arithmetic keeps large caps from overflowing Int.
                    if (bytes.size > mostMb * 1024L * 1024L) {
                        skip(url, "it is ${megabytes(bytes.size.toLong())} MB, larger than the $mostMb MB an image may be")
                        continue
                    }
                    val size = sizeOf(bytes)
                    if (size == null) {
                        skip(url, "its bytes could not be read as a picture")
                        continue
                    }
                    val (width, height) = size
                    // The shorter side decides. With smallest 200, a 1000 x 150 banner is skipped.
                    if (min(width, height) < smallest) {
                        skip(url, "it is $width x $height pixels, smaller than $smallest on its shorter side")
                        continue
                    }
                    // A caption the search gave is used when captionOf accepts it. Otherwise the
                    // caption names the host of the page, then of the image, then "a document".
                    val caption = WorkspaceResearchWeb.captionOf(picture.hit.caption)
                        ?: "Image from ${picture.hit.page?.let(::hostOf) ?: hostOf(url) ?: "a document"}"
                    val number = kept.size + 1
                    when (
                        val saving = savedArtifacts.save(
                            asked.workspaceId,
                            "Research",
                            ResearchDelivery.fileName(caption, EXTENSIONS.getValue(keptType)),
                            "Research image: $caption",
                            Base64.getEncoder().encodeToString(bytes),
                            true,
                        )
                    ) {
                        is SavedArtifacts.Saving.Saved -> {
                            val artifact = saving.artifact
                            kept += ResearchImage(
                                number = number,
                                caption = caption,
                                url = url,
                                page = picture.hit.page,
                                contentType = keptType,
                                sizeBytes = bytes.size.toLong(),
                                width = width,
                                height = height,
                                artifactId = requireNotNull(artifact.id),
                            )
                            said.info(
                                "Kept image $number ($url) as ${artifact.name}, artifact ${artifact.id}: " +
                                    "$width x $height pixels, ${kilobytes(bytes.size.toLong())} KB, \"$caption\"",
                            )
                            // Images are noted after every one kept, so those already saved
                            // survive a run that stops midway.
                            tracker.pictured(kept)
                        }
                        is SavedArtifacts.Saving.Refused -> said.warn("Could not keep image $url: ${saving.reason}")
                    }
                }
                is ImageFetched.Unfetched -> said.warn("Could not fetch image $url: ${fetched.reason}")
            }
        }
        if (kept.isEmpty()) {
            said.info(
                if (tried.isEmpty()) "Kept no image: none was found" else "Kept no image: none of the ${tried.size} tried was one to keep",
            )
        }
        return kept
    }

    /** Read each of the websites to keep to, once - the reading when web search is off. */
    private fun visit(asked: ResearchAsked, reading: Reading, tracker: Tracker) {
        val said = reading.said
        for (entry in asked.websitesInclude) {
            if (reading.stopped()) return
            // A hand-written address may lack the scheme; the allow-list was still meant for it.
            val url = entry.trim().let { if (it.contains("://")) it else "https://$it" }
            val host = hostOf(url)
            if (host == null) {
                said.info("Skipped ${entry}: it is not an address")
                continue
            }
            if (taken(reading, url, host, emptyList(), asked.websitesExclude)) {
                tracker.reading(host, url, kind = "WEB")
                when (val read = web.read(asked.workspaceId, url)) {
                    is PageRead.Read -> {
                        val page = read.text.take(tuning.get(Tunable.RESEARCH_PAGE_CHARACTERS))
                        if (page.isBlank()) {
                            tracker.notReading()
                            said.info("Skipped $url: the page has no text")
                            continue
                        }
                        val title = read.title?.trim()?.takeIf { it.isNotEmpty() } ?: host
                        // Named by the page now that its title is known.
                        tracker.reading(title, url, kind = "WEB")
                        // There is no search query here: the page is noted on the question itself.
                        val notes = noted(asked, asked.question, title, page)
                        if (notes == null) {
                            tracker.notReading()
                            said.info("Skipped $url: the model noted nothing in it on the question")
                            continue
                        }
                        reading.sources += ResearchSource(reading.sources.size + 1, title, url, kind = "WEB", notes = notes)
                        said.info("Read $title ($url) as source ${reading.sources.size}")
                        tracker.read(reading.sources)
                        if (asked.includeImages) read.images.forEach { reading.pictures += Picture(it) }
                    }
                    is PageRead.Unread -> {
                        tracker.notReading()
                        said.warn("Could not read $url: ${read.reason}")
                    }
                }
            }
        }
    }

    /**
     * Ask what the gathering missed, and search again - a level at a time, up to [depth], each
     * level asking fewer follow-ups per finding than [breadth].
     *
     * What is sent to the model is what was learnt: the query and the notes taken on its sources.
     */
    fun followUp(
        asked: ResearchAsked,
        gathered: ResearchGathered,
        breadth: Int,
        depth: Int,
        said: ResearchLog = ResearchLog.NONE,
    ): ResearchGathered {
        // The reading resumes from what was gathered: sources, searched queries, seen addresses
        // and per-host counts. New sources are numbered after the old ones. Pictures from earlier
        // pages are not carried over.
        val reading = Reading(gathered, said)
        var findings = gathered.findings
        var level = gathered.level + 1
        // The first reason that applies is the one logged, and the gathering is returned
        // unchanged.
        val skip =
            if (!asked.webSearch) {
                "No follow-up questions: web search is off"
            } else if (level > depth) {
                "No follow-up questions: the depth set is $depth, and level ${gathered.level} is searched"
            } else if (findings.isEmpty()) {
                "No follow-up questions: no search so far led to a source"
            } else if (reading.full) {
                "No follow-up questions: ${reading.sources.size} sources are read, the most this research reads"
            } else {
                null
            }
        skip?.let {
            said.info(it)
            return gathered
        }
        val tracker = Tracker(asked.researchId, ResearchStage.FOLLOW_UP)
        while (level <= depth && findings.isNotEmpty() && !reading.full) {
            // Halved at each level past the second, never below one.
            val followUps = max(1, breadth shr (level - 2))
            tracker.step("Asking follow-up questions")
            val wanted = findings.flatMap { finding ->
                val learnt = finding.sources
                    .mapNotNull { number -> reading.sources.firstOrNull { it.number == number }?.notes }
                if (learnt.isEmpty()) {
                    emptyList()
                } else {
                    val prompt = buildString {
                        appendLine("Question: ${asked.question}")
                        appendLine("Query searched: ${finding.query}")
                        appendLine("What was learnt:")
                        appendLine(learnt.joinToString("\n\n"))
                        append("Write exactly $followUps follow-up search queries.")
                    }
                    listFrom(ask(asked, FOLLOW_UP, prompt)).take(followUps)
                }
            }
            // A query already searched is not searched again.
            val queries = wanted.distinct().filterNot { it in reading.searched }
            if (queries.isEmpty()) {
                said.info("No new follow-up questions at level $level")
                break
            }
            queries.forEach { said.info("Follow-up question at level $level: $it") }
            findings = search(asked, reading, queries, level, tracker)
            level++
        }
        // level is one past the last level searched, whether the loop ended by its condition or by
        // break. If no follow-up was searched this gives back the gathering's own level. Example:
        // gathered at 1 with depth 3, levels 2 and 3 searched, level ends at 4 and 3 is kept.
        return reading.gathered(findings, level - 1)
    }

    /**
     * Search each query and read what it finds, up to the most sources this research may read -
     * and keep what the search answered to the queries it refused.
     */
    private fun search(
        asked: ResearchAsked,
        reading: Reading,
        queries: List<String>,
        level: Int,
        tracker: Tracker,
    ): List<ResearchFinding> {
        val limits = reading.limits
        val findings = mutableListOf<ResearchFinding>()
        val told = reading.said
        for (query in queries) {
            if (reading.stopped()) break
            // The query is marked searched before the search runs. A refused query therefore still
            // counts as searched, and follow-ups will not ask it again.
            reading.searched += query
            tracker.searching(reading.searched, level)
            val found = web.search(asked.workspaceId, scoped(query, asked.websitesInclude), limits.resultsPerQuery)
                .getOrElse { why ->
                    val asked = why.message?.trim()?.takeIf { it.isNotEmpty() } ?: "no results and no reason"
                    // Each answer is kept once, however many queries got it.
                    reading.refusals++
                    if (asked !in reading.refused) reading.refused += asked
                    tracker.step("The search answered: $asked")
                    told.warn("Searched \"$query\": the search answered \"$asked\"")
                    null
                }
            if (found != null) {
                told.info("Searched \"$query\": ${found.size} ${if (found.size == 1) "result" else "results"}")
            }
            val notesFor = mutableListOf<Int>()
            // The hits are cut to resultsPerQuery here as well, in case the search returns more
            // than asked for.
            for (hit in (found ?: emptyList()).take(limits.resultsPerQuery)) {
                if (reading.stopped()) break
                val host = hostOf(hit.url)
                if (host == null) {
                    told.info("Skipped ${hit.url}: it is not an address")
                    continue
                }
                if (taken(reading, hit.url, host, asked.websitesInclude, asked.websitesExclude)) {
                    tracker.reading(hit.title, hit.url, kind = "WEB")
                    val read = web.read(asked.workspaceId, hit.url)
                    val page = when (read) {
                        is PageRead.Read -> read.text
                        // A page that could not be read is noted from what the search said of it.
                        is PageRead.Unread -> hit.snippet.also { _ ->
                            told.warn("Could not read ${hit.url}: ${read.reason}; noting what the search said of it instead")
                        }
                    }
                    val text = page.take(tuning.get(Tunable.RESEARCH_PAGE_CHARACTERS))
                    if (text.isBlank()) {
                        tracker.notReading()
                        told.info("Skipped ${hit.url}: there is no text to read")
                        continue
                    }
                    val notes = noted(asked, query, hit.title, text)
                    if (notes == null) {
                        tracker.notReading()
                        told.info("Skipped ${hit.url}: the model noted nothing in it on the question")
                        continue
                    }
                    val source = ResearchSource(reading.sources.size + 1, hit.title, hit.url, kind = "WEB", notes = notes)
                    reading.sources += source
                    notesFor += source.number
                    told.info("Read ${hit.title} (${hit.url}) as source ${source.number}")
                    tracker.read(reading.sources)
                    // The pictures of a page read are kept too, only when images were asked for.
                    if (asked.includeImages && read is PageRead.Read) read.images.forEach { reading.pictures += Picture(it) }
                }
            }
            // A query counts as a finding only when at least one of its hits became a source.
            // Queries that led nowhere get no follow-ups.
            if (notesFor.isNotEmpty()) findings += ResearchFinding(query, notesFor)
        }
        return findings
    }

    /**
     * Admit [url] to the reading - its host is in the question's bounds, nothing has been read of
     * it before, and its server has not had its [ResearchLimits.maxPagesPerSource].
     *
     * The reason it does not is written down.
     */
    private fun taken(
        reading: Reading,
        url: String,
        host: String,
        include: List<String>,
        exclude: List<String>,
    ): Boolean {
        // The order of these checks matters. seen.add is reached only for a host inside the
        // bounds, so a URL skipped for its host is not marked seen. A URL that passes the bounds
        // is marked seen before the per-host cap is checked, so a page turned away for the cap is
        // never offered again either.
        val taken = reading.pages[host] ?: 0
        val skip = when {
            !allowed(host, emptyList(), exclude) -> "$host is among the websites to avoid"
            !allowed(host, include, emptyList()) -> "$host is not among the websites to keep to"
            !reading.seen.add(url) -> "already looked at"
            taken >= reading.limits.maxPagesPerSource ->
                "$taken ${if (taken == 1) "page" else "pages"} of $host taken, the most per source"
            else -> null
        }
        if (skip != null) {
            reading.said.info("Skipped ${url}: $skip")
            return false
        }
        // A page counts against its host once it is admitted, before it is read. A page that then
        // fails to read, has no text or gets no notes still uses up one of the host's
        // maxPagesPerSource.
        reading.pages[host] = taken + 1
        return true
    }

    /** What the page holds that bears on the question, or null when the model noted nothing in it. */
    private fun noted(asked: ResearchAsked, query: String, title: String, page: String): String? {
        val prompt = buildString {
            appendLine("Question: ${asked.question}")
            appendLine("Query: $query")
            appendLine("Source: $title")
            appendLine()
            append(page)
        }
        val said = ask(asked, NOTES, prompt).trim()
        // NOTHING is matched case-insensitively and only at the start of the trimmed answer. Notes
        // that merely mention the phrase later are kept whole. An empty answer counts as nothing
        // noted.
        val nothing = said.isEmpty() || said.uppercase().startsWith(NOTHING)
        return said.takeIf { !nothing }
    }

    private fun ask(asked: ResearchAsked, system: String, user: String): String {
        val turns = listOf(
            ChatTurn("system", system),
            ChatTurn("user", user),
        )
        // Anything but a text answer ends the stage with ResearchModelFailedException, and nothing
        // partial is kept from that call.
        return when (val answered = models.complete(asked.modelId, turns)) {
            is ChatCompletion.Answered -> answered.content
            is ChatCompletion.Failed -> throw ResearchModelFailedException("The model did not answer: ${answered.reason}")
            else -> throw ResearchModelFailedException("The model answered with something other than text")
        }
    }

    /**
     * Pull the queries out of the JSON array in the answer, or, when it holds none, out of its
     * bulleted or numbered lines.
     */
    fun listFrom(said: String): List<String> {
        // The JSON is taken from the first "[" to the last "]", so prose around the array is
        // ignored. Text with brackets that do not parse gives null, and the line fallback below is
        // used instead.
        val json = said.indexOf('[').let { start ->
            val end = said.lastIndexOf(']')
            if (start < 0 || end <= start) null
            else runCatching { mapper.readTree(said.substring(start, end + 1)) }.getOrNull()
        }
        if (json != null && json.isArray) {
            // Only non-blank string entries count. An array of objects or numbers lists nothing
            // and falls through to the line reading.
            val listed = json.mapNotNull { it.takeIf(JsonNode::isTextual)?.stringValue()?.trim()?.takeIf(String::isNotEmpty) }
            if (listed.isNotEmpty()) return listed.distinct()
        }
        // A leading "-", "*", "•" or a number such as "1." or "2)" is stripped, then surrounding
        // quotes. Example: "2) \"solar costs 2023\"" gives solar costs 2023. Blank lines and
        // repeats are dropped.
        return said.lines()
            .map { it.trim().trimStart('-', '*', '•', ' ').replace(Regex("^\\d+[.)]\\s*"), "").trim().trim('"') }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    /** Keep a query to the websites to keep to, by a site: term for each. */
    private fun scoped(query: String, include: List<String>): String {
        if (include.isEmpty()) return query
        val sites = include.mapNotNull(::hostOfEntry)
        return "$query ${sites.joinToString(" OR ") { "site:$it" }}"
    }

    /** Write the report from the notes gathered, citing the sources by number, and list them after it. */
    fun write(
        asked: ResearchAsked,
        gathered: ResearchGathered,
        said: ResearchLog = ResearchLog.NONE,
    ): ResearchFound {
        val tracker = Tracker(asked.researchId, ResearchStage.WRITE)
        val sources = gathered.sources
        // The write stage refuses an empty gathering, whichever stage ran before it.
        if (sources.isEmpty()) throw ResearchNothingReadException(nothingRead(gathered))
        // Only documents of this workspace are named as not to be used. Their names are what the
        // writer sees.
        val excluded = saved.findAllById(asked.documentsExclude).filter { it.workspaceId == asked.workspaceId }.map { it.name }
        tracker.step("Writing the report")
        val prompt = buildString {
            appendLine("Question: ${asked.question}")
            appendLine()
            appendLine(register(asked.language))
            if (excluded.isNotEmpty()) appendLine("Do not use: ${excluded.joinToString(", ")}.")
            appendLine()
            appendLine("Sources, by number:")
            appendLine()
            append(writerNotes(gathered))
        }
        val report = withSources(ask(asked, WRITE, prompt).trim(), sources)
        said.info("Wrote the report from ${sources.size} ${if (sources.size == 1) "source" else "sources"}: ${report.length} characters")
        tracker.step("Report written")
        return ResearchFound(report, sources)
    }

    /**
     * Put the report before a reviewer, up to [rounds] times: a verdict of accept, or one with no
     * issues, ends it; otherwise the writer revises the report by the issues named and the next
     * round reviews the revision.
     *
     * Each round is noted as it is made, and the words of the review go to a session of their own.
     */
    fun review(
        asked: ResearchAsked,
        reviewerModelId: Long,
        plan: List<String>,
        gathered: ResearchGathered,
        draft: String,
        excluded: String,
        rounds: Int,
        said: ResearchLog = ResearchLog.NONE,
        writerAgentId: Long? = null,
        reviewerAgentId: Long? = null,
    ): ResearchReviewed {
        val tracker = Tracker(asked.researchId, ResearchStage.REVIEW)
        val reviewerInstructions = instructionsOf(asked.workspaceId, reviewerAgentId, ResearchModes.REVIEWER)
        val writerInstructions = instructionsOf(asked.workspaceId, writerAgentId, ResearchModes.WRITER)
        val writerRequest = writerRequest(asked, excluded, gathered)
        val transcript = ReviewTranscript(
            asked,
            reviewer = nameOf(asked.workspaceId, reviewerAgentId, "Reviewer"),
            writer = nameOf(asked.workspaceId, writerAgentId, "Writer"),
        )
        var report = draft.trim()
        val done = mutableListOf<ResearchReviewRound>()
        // Zero or negative rounds still run one review.
        for (pass in 1..rounds.coerceAtLeast(1)) {
            tracker.step(if (rounds > 1) "Reviewing the report, round $pass of $rounds" else "Reviewing the report")
            val prompt = reviewMaterial(asked.question, plan, gathered, report)
            transcript.asked(prompt)
            val completion = models.complete(
                reviewerModelId,
                listOf(
                    ChatTurn("system", reviewerInstructions),
                    ChatTurn("user", prompt),
                ),
            )
            val answer = when (completion) {
                is ChatCompletion.Answered -> completion.content
                is ChatCompletion.Failed ->
                    throw ResearchModelFailedException("The reviewer did not answer: ${completion.reason}")
                else -> throw ResearchModelFailedException("The reviewer answered with something other than text")
            }
            transcript.reviewed(answer)
            // An answer without a readable accept or revise verdict ends the review with an error
            // rather than counting as an acceptance.
            val nextRound = verdictFrom(pass, answer, report.length) ?: throw ResearchModelFailedException(
                "The reviewer did not answer with a verdict: ${answer.take(200)}",
            )
            said.info(
                "Review round $pass: ${nextRound.verdict.lowercase()}, ${nextRound.issues.size} " +
                    "${if (nextRound.issues.size == 1) "issue" else "issues"}" +
                    (nextRound.summary.takeIf(String::isNotBlank)?.let { " - $it" } ?: ""),
            )
            // An accepted report is kept as it stands, even when the reviewer also listed issues.
            if (nextRound.verdict == ACCEPTED) {
                done += nextRound
                // The verdict is noted as soon as it is known.
                noteReview(asked.researchId, done)
                break
            }
            // Revise with no issues also ends the review, since there would be nothing to revise
            // by.
            if (nextRound.issues.isEmpty()) {
                done += nextRound
                noteReview(asked.researchId, done)
                break
            }
            tracker.step(if (rounds > 1) "Revising the report, round $pass of $rounds" else "Revising the report")
            // Noted before revising: a run that dies while revising keeps the verdicts it found.
            noteReview(asked.researchId, done + nextRound)
            val drafted = drafts.revising(asked.researchId)
            val question = revisionAsked(nextRound)
            transcript.asked(question)
            // The writer sees its original request, its current report as its own turn, then the
            // review. It rewrites from there and does not start over. Each streamed piece goes to
            // the draft as it arrives.
            val revision = models.stream(
                asked.modelId,
                listOf(
                    ChatTurn("system", writerInstructions),
                    ChatTurn("user", writerRequest),
                    ChatTurn("assistant", report),
                    ChatTurn("user", question),
                ),
            ) { drafted(it) }
            val revised = when (revision) {
                is ChatCompletion.Answered -> revision.content.trim()
                is ChatCompletion.Failed ->
                    throw ResearchModelFailedException("The writer did not revise the report: ${revision.reason}")
                else -> throw ResearchModelFailedException("The writer answered with something other than text")
            }.ifEmpty { throw ResearchModelFailedException("The writer answered the review with nothing") }
            transcript.revised(revised)
            said.info("Revised the report: ${report.length} characters before, ${revised.length} after")
            done += nextRound.copy(revised = true, charactersAfter = revised.length)
            report = revised
            noteReview(asked.researchId, done)
        }
        tracker.step("Report reviewed")
        return ResearchReviewed(report, done)
    }

    /** What the writer was asked for the report - the question, the register and the notes, by number. */
    private fun writerRequest(asked: ResearchAsked, excluded: String, gathered: ResearchGathered) = buildString {
        appendLine("Question: ${asked.question}")
        appendLine()
        appendLine("Register: ${asked.language.name}")
        appendLine("Documents not to use: ${excluded.ifBlank { "none" }}")
        appendLine()
        appendLine("Sources, by number:")
        appendLine()
        append(writerNotes(gathered))
    }

    private fun reviewMaterial(question: String, plan: List<String>, gathered: ResearchGathered, report: String) = buildString {
        appendLine("Question: $question")
        appendLine()
        appendLine("Plan, the parts the question was broken into:")
        (plan.ifEmpty { listOf(question) }).forEach { appendLine("- $it") }
        appendLine()
        appendLine("Sources, by number, with the notes taken on each:")
        appendLine()
        appendLine(notesOf(gathered.sources))
        appendLine()
        appendLine("Report:")
        appendLine()
        append(report)
    }

    private fun revisionAsked(round: ResearchReviewRound) = buildString {
        appendLine(REVISE)
        appendLine()
        round.summary.takeIf(String::isNotBlank)?.let { appendLine(it); appendLine() }
        round.issues.forEachIndexed { i, it ->
            append("${i + 1}. [${it.kind.lowercase()}] ${it.issue}")
            if (it.fix.isNotBlank()) append(" Fix: ${it.fix}")
            appendLine()
        }
    }

    /**
     * The verdict out of the reviewer's answer - the JSON object in it - or null when it holds none
     * with an accept or revise verdict.
     */
    fun verdictFrom(round: Int, said: String, length: Int): ResearchReviewRound? {
        // The JSON is taken from the first "{" to the last "}", so text around the object is
        // ignored. Anything other than an object gives null.
        val object_ = said.indexOf('{').let { start ->
            val end = said.lastIndexOf('}')
            if (start < 0 || end <= start) null
            else runCatching { mapper.readTree(said.substring(start, end + 1)) }.getOrNull()
        }?.takeIf(JsonNode::isObject) ?: return null
        // The verdict is matched whatever its case, so "accept" from the prompt reads as ACCEPTED.
        val verdict = text(object_, "verdict").uppercase()
            .takeIf { it == ACCEPTED || it == REVISED } ?: return null
        return ResearchReviewRound(
            round = round,
            verdict = verdict,
            summary = text(object_, "summary"),
            issues = object_.path("issues").takeIf(JsonNode::isArray)?.mapNotNull { at ->
                text(at, "issue", "text", "problem").takeIf(String::isNotEmpty)?.let {
                    val named = text(at, "kind", "type").uppercase()
                    ResearchReviewIssue(
                        kind = named.takeIf(ISSUE_KINDS::contains) ?: "OTHER",
                        issue = it,
                        fix = text(at, "fix", "suggestion"),
                    )
                }
            }.orEmpty(),
            charactersBefore = length,
        )
    }

    /** Keep what the review found - on every pass, as the passes are made. */
    private fun noteReview(researchId: Long?, rounds: List<ResearchReviewRound>) {
        // A run with no research id has nowhere to store the review. Storing failures are only
        // logged, so the review goes on.
        researchId ?: return
        runCatching { researches.noteReview(researchId, mapper.writeValueAsString(rounds)) }
            .onFailure { log.warn("Could not note the review of research {}", researchId, it) }
    }

    /** Who an agent is, by name, when it is one of this workspace's. */
    private fun nameOf(workspaceId: Long, agentId: Long?, fallback: String): String =
        agentId?.let(agents::findByIdOrNull)
            ?.takeIf { it.workspaceId == workspaceId }
            ?.name
            ?: fallback

    /**
     * An agent's instructions, when it has ones - and the mode's after them.
     *
     * Instructions the same as the mode's are the mode's alone, not twice over.
     */
    private fun instructionsOf(
        workspaceId: Long,
        agentId: Long?,
        seeded: ResearchModes.SeededAgent,
    ): String {
        val own = agentId?.let(agents::findByIdOrNull)
            ?.takeIf { it.workspaceId == workspaceId }
            ?.systemPrompt?.trim()?.takeIf { it.isNotBlank() }
        // An agent of another workspace, or one with blank instructions, gets the mode's
        // instructions alone.
        if (own == null || own == seeded.instructions.trim()) return seeded.instructions
        return "$own\n\n${seeded.instructions}"
    }

    /** The first of [names] that holds text, trimmed; empty when none does. */
    private fun text(at: JsonNode, vararg names: String): String =
        names.firstNotNullOfOrNull { at.path(it).takeIf(JsonNode::isTextual)?.stringValue()?.trim() }.orEmpty()

    /** The rounds a stored review holds - [emptyList] for one that cannot be read. */
    fun reviewRoundsFrom(held: String?): List<ResearchReviewRound> {
        fun text(at: JsonNode, key: String) = at.path(key).takeIf(JsonNode::isTextual)?.stringValue().orEmpty()
        val nodes = held?.let { runCatching { mapper.readTree(it) }.getOrNull() }
        if (nodes == null || !nodes.isArray) return emptyList()
        // Rounds without a text verdict are dropped. Missing numbers read as 0 and charactersAfter
        // as null, so partly stored rounds still load.
        return nodes.mapNotNull { at ->
            val verdict = at.path("verdict").takeIf(JsonNode::isTextual)?.stringValue() ?: return@mapNotNull null
            ResearchReviewRound(
                round = at.path("round").takeIf(JsonNode::isNumber)?.intValue() ?: 0,
                verdict = verdict,
                summary = text(at, "summary"),
                issues = at.path("issues").takeIf(JsonNode::isArray)?.toList()?.map { issue ->
                    ResearchReviewIssue(
                        kind = text(issue, "kind"),
                        issue = text(issue, "issue"),
                        fix = text(issue, "fix"),
                    )
                }.orEmpty(),
                revised = at.path("revised").takeIf(JsonNode::isBoolean)?.booleanValue() ?: false,
                charactersBefore = at.path("charactersBefore").takeIf(JsonNode::isNumber)?.intValue() ?: 0,
                charactersAfter = at.path("charactersAfter").takeIf(JsonNode::isNumber)?.intValue(),
            )
        }
    }

    /**
     * Why the writer has nothing to work with - said in terms of what the searches did, with what
     * the search answered to those it refused.
     */
    private fun nothingRead(gathered: ResearchGathered): String {
        val searched = gathered.searched.size
        val refused = gathered.refused
        return buildString {
            append("has no source to write a report from: nothing was read")
            if (searched > 0) append(" in $searched ${if (searched == 1) "search" else "searches"}")
            append('.')
            if (refused.isNotEmpty()) {
                append(" The search answered: ")
                append(refused.joinToString("; ") { "\"$it\"" })
                append('.')
            }
        }
    }

    /** The sources by number, each with the notes taken on it. */
    fun notesOf(sources: List<ResearchSource>): String =
        sources.joinToString("\n\n") { source -> "[${source.number}] ${source.title} - ${source.url}\n${source.notes}" }

    /** The notes the writer works from - and the images it may place, when there are any. */
    fun writerNotes(gathered: ResearchGathered): String {
        val notes = notesOf(gathered.sources)
        // The image list is added only when images were kept, matching the WRITE rule that places
        // none otherwise.
        if (gathered.images.isEmpty()) return notes
        return notes + "\n\n" + imageNotes(gathered.images)
    }

    /** The images kept, by number, and how the report places them. */
    fun imageNotes(images: List<ResearchImage>): String = buildString {
        appendLine("Images you may place in the report, by number:")
        appendLine()
        images.forEach { image ->
            append("[image ").append(image.number).append("] ").append(image.caption)
            image.page?.let { append(" - from ").append(it) }
            append('\n')
        }
        appendLine()
        append(
            "Place an image only where it helps the reader, on a line of its own, as ![its caption](image:n) " +
                "with its number - ![${images.first().caption.replace("]", ")")}](image:${images.first().number}) " +
                "for the first. Use no number that is not listed here, and no other picture or address: the report " +
                "lays out these and nothing else.",
        )
    }

    /** Note a step of a research's progress. */
    fun note(researchId: Long?, stage: ResearchStage?, said: String) {
        Tracker(researchId, stage).step(said)
    }

    /** The report with its sources listed after it, in place of any list the writer wrote. */
    fun withSources(report: String, sources: List<ResearchSource>): String {
        if (sources.isEmpty()) return report
        // Everything from the writer's own "## Sources" heading on is cut, along with anything
        // after it, before the numbered list is appended. With no such heading the whole report is
        // kept. The match needs the heading at the start of a line, not at the very start of the
        // text.
        val kept = report.substringBefore("\n## Sources").trimEnd()
        return buildString {
            append(kept)
            append("\n\n## Sources\n\n")
            sources.forEach {
                // A "]" in a title would close the Markdown link text early, so it is written as
                // ")". Example: "A [draft]" becomes "A [draft)".
                append(it.number).append(". [").append(it.title.replace("]", ")")).append("](").append(it.url).append(")\n")
            }
        }.trimEnd()
    }

    private fun progressFrom(held: String?): ResearchProgress? {
        fun texts(read: JsonNode, key: String) = read.path(key).mapNotNull { it.takeIf(JsonNode::isTextual)?.stringValue() }
        // Anything other than a JSON object yields null, and callers then start from empty
        // progress.
        val read = held?.let { runCatching { mapper.readTree(it) }.getOrNull() }?.takeIf(JsonNode::isObject) ?: return null
        return ResearchProgress(
            step = read.path("step").takeIf(JsonNode::isTextual)?.stringValue() ?: "",
            subQuestions = texts(read, "subQuestions"),
            searched = texts(read, "searched"),
            level = read.path("level").takeIf(JsonNode::isNumber)?.intValue() ?: 0,
            sourcesRead = read.path("sourcesRead").takeIf(JsonNode::isNumber)?.intValue() ?: 0,
            stage = read.path("stage").takeIf(JsonNode::isTextual)?.stringValue()
                ?.let { name -> ResearchStage.entries.firstOrNull { it.name == name } },
        )
    }

    /**
     * The progress, sources and images a research restarts from [stage] with, as JSON: a restart
     * from the plan keeps nothing, one from the gathering keeps the plan, and a later one keeps
     * what was gathered.
     */
    fun restarted(held: Research, stage: ResearchStage?, gathered: ResearchGathered?): Triple<String, String, String> {
        val was = progressFrom(held.progress) ?: ResearchProgress("")
        val sources = sourcesFrom(held.foundSources)
        val images = imagesFrom(held.foundImages)
        val restart: Triple<ResearchProgress, List<ResearchSource>, List<ResearchImage>> = when (stage) {
            // With no stage, the held progress, sources and images are kept, and only the step and
            // the page being read are reset.
            null -> Triple(was.copy(step = RESTARTING, reading = null), sources, images)
            ResearchStage.PLAN -> Triple(ResearchProgress(RESTARTING, stage = stage), emptyList(), emptyList())
            // A restart from the gathering keeps the planned queries but drops everything read.
            ResearchStage.GATHER ->
                Triple(ResearchProgress(RESTARTING, was.subQuestions, stage = stage), emptyList(), emptyList())
            else ->
                if (gathered == null) {
                    Triple(was.copy(step = RESTARTING, stage = stage, reading = null), sources, images)
                } else {
                    Triple(
                        ResearchProgress(
                            RESTARTING,
                            was.subQuestions,
                            gathered.searched,
                            gathered.level,
                            gathered.sources.size,
                            stage,
                        ),
                        gathered.sources,
                        gathered.images.ifEmpty { images },
                    )
                }
        }
        val (progress, keptSources, keptImages) = restart
        return Triple(
            mapper.writeValueAsString(progress),
            mapper.writeValueAsString(keptSources),
            mapper.writeValueAsString(keptImages),
        )
    }

    fun subQuestionsOf(held: String?): List<String> = progressFrom(held)?.subQuestions.orEmpty()

    fun imagesFrom(held: String?): List<ResearchImage> =
        held?.let { runCatching { mapper.readTree(it) }.getOrNull() }
            ?.takeIf(JsonNode::isArray)
            ?.let { imagesOf(it) }
            .orEmpty()

    private fun sourcesFrom(held: String?): List<ResearchSource> =
        held?.let { runCatching { mapper.readTree(it) }.getOrNull() }
            ?.takeIf(JsonNode::isArray)
            ?.let { sourcesOf(it) }
            .orEmpty()

    /** A gathering read back from its JSON, or null when [node] is not an object. */
    fun gatheredFrom(node: JsonNode?): ResearchGathered? {
        if (node == null || !node.isObject) return null
        fun texts(key: String) = node.path(key).mapNotNull { it.takeIf(JsonNode::isTextual)?.stringValue() }
        // Missing or non-numeric fields take the defaults here. Level is at least 1, each limit at
        // least 1, and maxSources is clamped to RESEARCH_SOURCES_MOST. So a stored 0 or 999 reads
        // as 1 or that cap.
        fun number(at: JsonNode, key: String, fallback: Int) = at.path(key).takeIf(JsonNode::isNumber)?.intValue() ?: fallback
        val limits = node.path("limits")
        return ResearchGathered(
            sources = sourcesOf(node.path("sources")),
            findings = node.path("findings").mapNotNull { one ->
                val query = one.path("query").takeIf(JsonNode::isTextual)?.stringValue() ?: return@mapNotNull null
                ResearchFinding(query, one.path("sources").mapNotNull { n -> n.takeIf(JsonNode::isNumber)?.intValue() })
            },
            searched = texts("searched"),
            seen = texts("seen"),
            pages = node.path("pages").properties()
                .mapNotNull { (host, n) -> n.takeIf(JsonNode::isNumber)?.let { host to it.intValue() } }
                .toMap(),
            level = number(node, "level", 1).coerceAtLeast(1),
            limits = ResearchLimits(
                number(limits, "resultsPerQuery", 5).coerceAtLeast(1),
                number(limits, "maxSources", 10).coerceIn(1, tuning.get(Tunable.RESEARCH_SOURCES_MOST)),
                number(limits, "maxPagesPerSource", 1).coerceAtLeast(1),
            ),
            refused = texts("refused"),
            images = imagesOf(node.path("images")),
        )
    }

    private fun sourcesOf(list: JsonNode): List<ResearchSource> = list.mapNotNull { one ->
        val url = one.path("url").takeIf(JsonNode::isTextual)?.stringValue() ?: return@mapNotNull null
        val number = one.path("number").takeIf(JsonNode::isNumber)?.intValue() ?: return@mapNotNull null
        ResearchSource(
            number,
            one.path("title").takeIf(JsonNode::isTextual)?.stringValue() ?: url,
            url,
            kind = one.path("kind").takeIf(JsonNode::isTextual)?.stringValue() ?: "WEB",
            notes = one.path("notes").takeIf(JsonNode::isTextual)?.stringValue() ?: "",
        )
    }

    private class Picture(val hit: ImageHit, val bytes: ByteArray? = null, val fromDocument: Boolean = false)

    /**
     * What the reading has taken so far: the sources, and the queries, addresses and pages already
     * spent - so a query and its follow-ups cannot read the same page twice.
     */
    private class Reading {
        val limits: ResearchLimits
        val said: ResearchLog
        val sources: MutableList<ResearchSource>
        val searched: MutableList<String>
        val seen: MutableSet<String>
        val pages: MutableMap<String, Int>
        val refused: MutableList<String>
        val pictures: MutableList<Picture>
        val images: MutableList<ResearchImage>

        /** The searches refused outright ([refused] holds what they answered). */
        var refusals = 0
        private var saidFull = false

        constructor(limits: ResearchLimits, said: ResearchLog = ResearchLog.NONE) {
            this.limits = limits
            this.said = said
            sources = mutableListOf()
            searched = mutableListOf()
            seen = mutableSetOf()
            pages = mutableMapOf()
            refused = mutableListOf()
            pictures = mutableListOf()
            images = mutableListOf()
        }

        constructor(gathered: ResearchGathered, said: ResearchLog) {
            limits = gathered.limits
            this.said = said
            sources = gathered.sources.toMutableList()
            searched = gathered.searched.toMutableList()
            seen = gathered.seen.toMutableSet()
            pages = gathered.pages.toMutableMap()
            refused = gathered.refused.toMutableList()
            pictures = mutableListOf()
            images = gathered.images.toMutableList()
        }

        /**
         * Full once the source count reaches maxSources. Sources resumed from a gathering count
         * too.
         */
        val full: Boolean get() = sources.size >= limits.maxSources

        /** Nothing more is taken - and said of, once: without it the reading stops in silence. */
        fun stopped(): Boolean {
            // The stop is logged only the first time, however many loops ask.
            if (full && !saidFull) {
                saidFull = true
                said.info("Stopped reading at ${sources.size} sources, the most this research reads")
            }
            return full
        }

        fun gathered(findings: List<ResearchFinding>, level: Int) = ResearchGathered(
            sources = sources.toList(),
            findings = findings,
            searched = searched.toList(),
            seen = seen.toList(),
            pages = pages.toMap(),
            level = level,
            limits = limits,
            refused = refused.toList(),
            images = images.toList(),
        )
    }

    /** Where the run is, kept on the research as it moves, with the sources read so far. */
    private inner class Tracker(private val researchId: Long?, stage: ResearchStage?) {
        private var now: ResearchProgress
        private var sources: List<ResearchSource>

        /**
         * The tracker starts from the progress stored on the research, so each stage adds to it
         * instead of starting over. With no research id, or none found, it starts from "Starting".
         */
        init {
            var was = ResearchProgress("Starting", stage = stage)
            var seen = emptyList<ResearchSource>()
            researchId?.let { id ->
                researches.findByIdOrNull(id)?.let {
                    progressFrom(it.progress)?.let { previous ->
                        // A stage given is the one now run; without one, the held stage stays.
                        was = stage?.let { rerun -> previous.copy(stage = rerun) } ?: previous
                    }
                    seen = sourcesFrom(it.foundSources)
                }
            }
            now = was
            sources = seen
        }

        /**
         * A new step clears the page being read, so a finished read is not shown as still under
         * way.
         */
        fun step(step: String) = write(now.copy(step = step, reading = null))

        fun reading(title: String, url: String, kind: String) =
            write(now.copy(step = "Reading $title", reading = ResearchReading(title, url, kind)))

        fun notReading() {
            // Storing is skipped when no page was shown.
            if (now.reading != null) write(now.copy(reading = null))
        }

        fun planned(plan: List<String>) =
            write(now.copy(step = "Planned ${plan.size} questions", subQuestions = plan))

        /**
         * Always called after the query was added, so searched is never empty here.
         */
        fun searching(searched: List<String>, level: Int) =
            write(now.copy(step = "Searching: ${searched.last()}", searched = searched.toList(), level = level))

        fun read(found: List<ResearchSource>) {
            sources = found.toList()
            write(now.copy(sourcesRead = found.size, reading = null))
        }

        /** Keep the images as each is kept, so a run that dies later still has them. */
        fun pictured(kept: List<ResearchImage>) {
            researchId?.let { id ->
                runCatching { researches.noteImages(id, mapper.writeValueAsString(kept)) }
                    .onFailure { log.warn("Could not note the images of research {}", id, it) }
            }
        }

        /**
         * The current state is updated even when storing fails. A failure is only logged, so a
         * storage error never stops the research.
         */
        private fun write(next: ResearchProgress) {
            now = next
            researchId?.let { id ->
                runCatching { researches.noteProgress(id, mapper.writeValueAsString(next), mapper.writeValueAsString(sources)) }
                    .onFailure { log.warn("Could not note the progress of research {}", id, it) }
            }
        }
    }

    /** A review's words - to a session of the research, when there is a research to hold one. */
    private inner class ReviewTranscript(asked: ResearchAsked, private val reviewer: String, private val writer: String) {
        /**
         * The session stays null when there is no research id or opening it failed. Every write is
         * then skipped.
         */
        private val session: Long? = asked.researchId?.let { id ->
            runCatching {
                sessions.open(
                    asked.workspaceId,
                    "research",
                    ResearchSessions.keyAfterPrefix(id, ResearchStage.REVIEW),
                )
            }.onFailure { log.warn("Could not open the review session of research {}", id, it) }.getOrNull()
        }

        fun asked(said: String) = write { sessions.userSaid(it, REVIEW_STEP_NAME, said) }

        fun reviewed(said: String) = write { sessions.agentSaid(it, reviewer, said) }

        fun revised(said: String) = write { sessions.agentSaid(it, writer, said) }

        /** A failing session never fails the review it was recording. */
        private fun write(what: (Long) -> Unit) {
            session?.let {
                runCatching { what(it) }.onFailure { failure -> log.warn("Could not write to review session {}", it, failure) }
            }
        }
    }

    companion object {
        /**
         * Compared with the start of the upper-cased notes, so it must stay upper-case.
         */
        const val NOTHING = "NOTHING RELEVANT"

        /** The name the review's questions are written under in its session. */
        const val REVIEW_STEP_NAME = "Review report"

        const val ACCEPTED = "ACCEPT"
        const val REVISED = "REVISE"
        val ISSUE_KINDS = setOf(
            "UNSUPPORTED", "MISSING", "CITATION",
            "CONTRADICTION", "FORMATTING", "OTHER",
        )
        const val REVIEW = "You review research reports before they are published. You are " +
            "given the question, the plan it was broken into, the sources by number with the notes " +
            "taken on each, and the report, which cites them as [n]. Check that every claim is " +
            "supported by the notes of the source it cites, that every part of the plan is answered, " +
            "that each citation points at a source that says what is claimed, that nothing contradicts " +
            "the sources, and that the report is well-formed Markdown with a # title and ## headings. " +
            "Answer with JSON and nothing else: {\"verdict\": \"accept\" or \"revise\", \"summary\": " +
            "one sentence, \"issues\": [{\"kind\": \"unsupported\", \"missing\", \"citation\", " +
            "\"contradiction\" or \"formatting\", \"issue\": what is wrong, quoting the passage, " +
            "\"fix\": what to change}]}. Accept when nothing is worth changing; ask to revise only " +
            "for issues you can name."
        const val FOLLOW_UPS = "You suggest what to research next. From a question, the parts " +
            "already covered and the report written on it, write the follow-up questions a reader of " +
            "the report would most want answered next: each specific, each a research of its own, none " +
            "repeating a part already covered. Answer with a JSON array of strings and nothing else."
        const val REVISE = "A reviewer read your report and asks for these changes. Write the " +
            "whole report again with them made, in the same register and citing the same numbered " +
            "sources. Answer with the report only."
        const val RESTARTING = "Restarting"
        const val PLAN = "You plan research. Break the question into search queries that " +
            "together cover it, each answerable by a web search and different from the others. Answer " +
            "with a JSON array of strings and nothing else."
        const val NOTES = "You take research notes. From the source below, write down " +
            "everything that bears on the question - facts, numbers, dates, names, claims and who makes " +
            "them - as short plain sentences. Do not add anything the source does not say. If nothing " +
            "in it bears on the question, answer $NOTHING."
        const val FOLLOW_UP = "You deepen research. From what was learnt, write the follow-up " +
            "search queries that would fill its gaps or check its claims. Answer with a JSON array of " +
            "strings and nothing else."
        const val WRITE = "You write research reports in Markdown. Use only the numbered " +
            "sources given, and cite them inline as [n] after each claim they support. Open with a # " +
            "title, then a short summary, then the findings under ## headings, then a ## Conclusion. " +
            "Where the sources disagree or are thin, say so. Do not write a sources list; it is added " +
            "after you. Where images are listed, place only those, as they say; where none are, place " +
            "none."

        /** The scheme a report places its images by, as image:n. */
        const val IMAGE_SCHEME = "image"

        /** The most characters of the question an image search is given. */
        private const val MOST_IMAGE_QUERY = 300

        private const val PNG = "image/png"
        val EXTENSIONS = mapOf("image/png" to "png", "image/jpeg" to "jpg", "image/gif" to "gif")

        /** The picture's type, told by its first bytes: PNG, JPEG or GIF, or null for none of these. */
        fun typeOf(bytes: ByteArray): String? {
            // A byte past the end reads as -1, which matches no signature, so arrays shorter than
            // four bytes give null instead of failing.
            fun at(i: Int) = if (bytes.size > i) bytes[i].toInt() and 0xff else -1
            return when {
                at(0) == 137 && at(1) == 80 && at(2) == 78 && at(3) == 71 -> PNG
                at(0) == 255 && at(1) == 216 && at(2) == 255 -> "image/jpeg"
                at(0) == 71 && at(1) == 73 && at(2) == 70 && at(3) == 56 -> "image/gif"
                else -> null
            }
        }

        /** The picture's width and height, or null when no reader can read them. */
        fun sizeOf(bytes: ByteArray): Pair<Int, Int>? = runCatching {
            // The first reader able to take the stream gives the size of image 0, and the reader
            // is always disposed. A format with no reader, or any read failure, yields null.
            ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { stream ->
                val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull()
                if (reader == null) {
                    null
                } else {
                    try {
                        reader.setInput(stream)
                        reader.getWidth(0) to reader.getHeight(0)
                    } finally {
                        reader.dispose()
                    }
                }
            }
        }.getOrNull()

        /**
         * One decimal, with Locale.ROOT so the point is always ".". Example: 1,572,864 bytes gives
         * "1.5".
         */
        private fun megabytes(bytes: Long): String = String.format(Locale.ROOT, "%.1f", bytes / 1_048_576.0)

        /**
         * Rounded to the nearest kilobyte and never shown as 0. Example: 1,536 bytes gives (1536 +
         * 512) / 1024 = 2, and 100 bytes gives 1.
         */
        private fun kilobytes(bytes: Long): Long = max(1L, (bytes + 512) / 1024)

        /**
         * An image needs its number, caption, url, content type and artifact id to be kept. Only
         * size and dimensions default, to 0.
         */
        fun imagesOf(list: JsonNode): List<ResearchImage> = list.mapNotNull { one ->
            fun text(key: String) = one.path(key).takeIf(JsonNode::isTextual)?.stringValue()
            fun number(key: String) = one.path(key).takeIf(JsonNode::isNumber)
            ResearchImage(
                number = number("number")?.intValue() ?: return@mapNotNull null,
                caption = text("caption") ?: return@mapNotNull null,
                url = text("url") ?: return@mapNotNull null,
                page = text("page"),
                contentType = text("contentType") ?: return@mapNotNull null,
                sizeBytes = number("sizeBytes")?.longValue() ?: 0L,
                width = number("width")?.intValue() ?: 0,
                height = number("height")?.intValue() ?: 0,
                artifactId = number("artifactId")?.longValue() ?: return@mapNotNull null,
            )
        }

        fun register(language: ResearchLanguage): String = when (language) {
            ResearchLanguage.ACADEMIC ->
                "Write in an academic register: precise and measured, the limits of the evidence stated."
            ResearchLanguage.COLLOQUIAL ->
                "Write in a colloquial register: plain everyday words and short sentences, without losing accuracy."
            ResearchLanguage.FORMAL ->
                "Write in a formal register: professional and impersonal, complete sentences, no slang."
        }

        /** The host of [url], lower-cased and without "www.", or null when it has none. */
        fun hostOf(url: String): String? =
            runCatching { URI(url.trim()).host }.getOrNull()?.lowercase()?.removePrefix("www.")

        /** The host a typed website entry names, with or without a scheme. */
        fun hostOfEntry(typed: String): String? {
            val trimmed = typed.trim().lowercase()
            if (trimmed.isEmpty()) return null
            return (if (trimmed.contains("://")) hostOf(trimmed) else trimmed.substringBefore('/'))
                .orEmpty()
                .removePrefix("www.")
                .takeIf { it.isNotEmpty() }
        }

        /** Whether [host], or a site it is under, is not excluded and, when there is a list to keep to, is on it. */
        fun allowed(host: String, include: List<String>, exclude: List<String>): Boolean {
            // A host is within an entry when it equals it or is a subdomain of it. For entry
            // example.com, news.example.com is within and badexample.com is not. An entry that
            // names no host matches nothing.
            fun within(entry: String) = hostOfEntry(entry)?.let { host == it || host.endsWith(".$it") } ?: false
            if (exclude.any { within(it) }) return false
            if (include.isNotEmpty() && !include.any { within(it) }) return false
            return true
        }
    }
}
