/*
 * Serves three assistant tools over the Orknux manual: a contents listing, a section reader that
 * pages long sections, and a word search. specs() describes the tools and their parameters,
 * handles() tests a tool name, and run() sends the call to the matching private handler. Each
 * handler parses the argument text with the shared ObjectMapper and answers with JSON text, or
 * with an {"error": ...} object when it cannot answer. The section reader returns at most PART
 * characters, ending on a line break where it can, along with the offset to continue from. Links
 * point into this installation's docs, built from the installation address or else the first
 * allowed origin.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.chat.LinkTools
import io.telrarel.orknux.server.manual.ManualSection
import io.telrarel.orknux.server.manual.OrknuxManual
import io.telrarel.orknux.server.security.InstallationAddress
import io.telrarel.orknux.server.security.WebProperties
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The "orknux_..." tools: the Orknux manual, listed, read a section at a time
 * and searched by an assistant.
 */
@Service
class ManualTools(
    private val web: WebProperties,
    private val address: InstallationAddress,
    private val mapper: ObjectMapper,
) {

    /**
     * Read from the classpath once, on the first tool call that needs it, rather than when the
     * service is created.
     */
    private val manual: OrknuxManual by lazy { OrknuxManual.fromClasspath() }

    /** The specs of the contents, section and search tools. */
    fun specs(): List<ToolSpec> = listOf(
        ToolSpec(
            CONTENTS,
            "The Orknux manual's contents: every chapter and its sections, with the id " +
                "orknux_manual_section reads each by. The manual is how this product works, " +
                "for the version running - read it before explaining a screen, a setting or a " +
                "feature rather than answering from memory.",
            emptyList(),
        ),
        ToolSpec(
            SECTION,
            "One section of the Orknux manual, as markdown. A long one comes in parts: pass " +
                "from with the next it answered to read on.",
            listOf(
                ToolParameterSpec(
                    "section",
                    "The section's id from orknux_manual or orknux_manual_search, like " +
                        "workflows/the-editor; a chapter's id alone reads its opening.",
                    required = true,
                ),
                ToolParameterSpec(
                    "from",
                    "Where to carry on from, as next answered it; the start when absent.",
                    required = false,
                ),
            ),
        ),
        ToolSpec(
            SEARCH,
            "Searches the Orknux manual for sections holding every one of the words, the most " +
                "mentions first, with the lines that matched. Read a hit with orknux_manual_section.",
            listOf(
                ToolParameterSpec(
                    "query",
                    "The words to look for; a section must hold all of them.",
                    required = true,
                ),
                ToolParameterSpec(
                    "limit",
                    "How many sections to return; ${SOME_HITS} by default, ${MOST_HITS} at most.",
                    required = false,
                ),
            ),
        ),
    )

    /** True when [name] is one of the tools this service understands. */
    fun handles(name: String): Boolean = name in NAMES

    /**
     * The tool's answer as JSON text; an object holding "error" when it cannot
     * be answered.
     */
    fun run(name: String, arguments: String): String = when (name) {
        // The contents tool takes no parameters, so its arguments are ignored.
        CONTENTS -> contents()
        SECTION -> section(arguments)
        SEARCH -> search(arguments)
        else -> refuse("There is no tool called $name")
    }

    private fun contents(): String {
        // With no chapters, an error is returned rather than an empty list.
        if (manual.chapters.isEmpty()) return refuse("This build of the server carries no manual")
        val answer = mapOf(
            "chapters" to manual.chapters.map { chapter ->
                mapOf(
                    "id" to chapter.slug,
                    "title" to chapter.title,
                    "url" to link(chapter.slug),
                    "sections" to chapter.sections.map { section ->
                        buildMap {
                            put("id", section.id)
                            put("title", section.title)
                            // "covers" is left out entirely, not sent as an empty list, when a
                            // section has no subheadings.
                            if (section.subheadings.isNotEmpty()) put("covers", section.subheadings)
                        }
                    },
                )
            },
        )
        return mapper.writeValueAsString(answer)
    }

    private fun section(arguments: String): String {
        // Blank arguments count as an empty object, so missing parameters reach the refusals below
        // instead of a parse of empty text.
        val params: JsonNode = mapper.readTree(arguments.ifBlank { "{}" })
        // A missing or non-string "section" gives null; otherwise the id is normalised, so "
        // /Workflows/The-Editor/ " becomes "workflows/the-editor".
        val id = params.path("section").said()?.trim()?.trim('/')?.lowercase()
        if (id.isNullOrEmpty()) return refuse("Say which section: an id from orknux_manual")
        val section = manual.section(id)
            ?: return refuse("The manual has no section $id; orknux_manual lists them, orknux_manual_search finds them")
        // Accepts a number or a numeric string; an absent or unparseable "from" means the start.
        val from = params.path("from").counted() ?: 0
        // A "from" equal to the length is allowed and yields an empty text.
        if (from < 0 || from > section.text.length) {
            return refuse("from is past the end of $id, which is ${section.text.length} characters")
        }
        val end = cut(section, from)
        val answer = buildMap {
            put("id", section.id)
            put("chapter", section.chapter)
            put("title", section.title)
            put("url", link(section.chapter))
            put("text", section.text.substring(from, end))
            // "next" and "length" appear only while text remains; the caller passes "next" back as
            // "from" to read the following part.
            if (end < section.text.length) {
                put("next", end)
                put("length", section.text.length)
            }
        }
        return mapper.writeValueAsString(answer)
    }

    private fun cut(section: ManualSection, from: Int): Int = cut(section.text, from)

    private fun search(arguments: String): String {
        val params: JsonNode = mapper.readTree(arguments.ifBlank { "{}" })
        val query = params.path("query").said()?.trim()
        if (query.isNullOrEmpty()) return refuse("Say what to look for")
        // The limit is clamped, so 50 becomes 20 and 0 becomes 1; an absent limit gives 8.
        val limit = (params.path("limit").counted() ?: SOME_HITS).coerceIn(1, MOST_HITS)
        val answer = mapOf(
            "hits" to manual.search(query, limit).map { hit ->
                mapOf(
                    "id" to hit.section.id,
                    "title" to hit.section.title,
                    "mentions" to hit.mentions,
                    "lines" to hit.lines,
                )
            },
        )
        return mapper.writeValueAsString(answer)
    }

    /** The chapter's address in this installation's docs. */
    private fun link(chapter: String): String = LinkTools.absolute(base(), "/docs/$chapter")

    /** The installation's address, or else the first allowed origin without its trailing slashes. */
    private fun base(): String = address.base().ifEmpty {
        // With no installation address and no allowed origins, the base is empty and links are
        // just the /docs path joined by LinkTools.
        web.allowedOrigins.firstOrNull()?.trimEnd('/') ?: ""
    }

    private fun JsonNode.said(): String? = if (isString) stringValue() else null

    /**
     * Numeric strings such as " 5 " are trimmed and accepted, so clients that send every argument
     * as text still work.
     */
    private fun JsonNode.counted(): Int? =
        if (isNumber) asInt() else said()?.trim()?.toIntOrNull()

    /**
     * Every failure goes through here, so an error answer is always an object with a single
     * "error" key.
     */
    private fun refuse(says: String): String = mapper.writeValueAsString(mapOf("error" to says))

    companion object {
        const val CONTENTS = "orknux_manual"
        const val SECTION = "orknux_manual_section"
        const val SEARCH = "orknux_manual_search"

        // The set that handles() checks; run() must have a branch for each name in it.
        val NAMES: Set<String> = setOf(CONTENTS, SECTION, SEARCH)

        /** The most characters of a section one answer carries. */
        const val PART = 12000

        /** How many sections a search answers with, when it is not told otherwise. */
        const val SOME_HITS = 8

        /** The most a search will answer with, whatever is asked. */
        const val MOST_HITS = 20

        /**
         * Where the part starting at [from] ends: just after the last line break
         * within [part] characters, or at the limit when there is none.
         */
        fun cut(text: String, from: Int, part: Int = PART): Int {
            val limit = from + part
            return when {
                // When the rest of the text fits within the part, the whole remainder is returned.
                limit >= text.length -> text.length
                else -> {
                    // Finds the last newline at or before index limit-1. For example, with from 0,
                    // part 12000 and a newline at 11950, the end is 11951, so the newline stays in
                    // this part and the next part starts on a fresh line.
                    val atLine = text.lastIndexOf('\n', limit - 1)
                    // A newline at or before from is not used; in that case the text is cut at the
                    // character limit, so every part moves forward by a full PART.
                    if (atLine > from) atLine + 1 else limit
                }
            }
        }
    }
}
