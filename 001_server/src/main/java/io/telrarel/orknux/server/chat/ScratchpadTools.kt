package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.llm.SessionScratchpadService
import io.telrarel.orknux.server.regex.RegexTooSlowException
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * An agent's scratchpads in a conversation: working files it builds in parts and reads in parts,
 * searches and edits, so that long work need not pass through its replies. Content kept under a
 * key in the session (a tool's whole answer, a drawing) goes into a scratchpad by that key.
 */
@Service
class ScratchpadTools(
    private val pads: SessionScratchpadService,
    private val store: LlmSessionStore,
    private val mapper: ObjectMapper,
) {
    /** The scratchpad tools of [agent] in one conversation; null when there is no session. */
    fun shed(session: Long?, agent: Agent): ToolShed? = session?.let { Shed(it) }

    private inner class Shed(private val session: Long) : ToolShed {
        override fun specs(): List<ToolSpec> = listOf(
            ToolSpec(
                READ,
                "Reads a scratchpad of this conversation in parts: length characters from offset. Without a " +
                    "name, lists the scratchpads there are, with their sizes.",
                listOf(
                    ToolParameterSpec(NAME, "The scratchpad's name; leave it out to list them."),
                    ToolParameterSpec(OFFSET, "Where to start, in characters from 0.", schema = mapOf("type" to "integer")),
                    ToolParameterSpec(LENGTH, "How many characters to read; $DEFAULT_LENGTH by default.", schema = mapOf("type" to "integer")),
                ),
                summary = "read a scratchpad in parts, or list them",
                readOnly = true,
            ),
            ToolSpec(
                APPEND,
                "Adds text to the end of a scratchpad, opening it when there is none by that name: a working " +
                    "file you write in parts. Give text, or key to add what is kept under that key in this session.",
                listOf(
                    ToolParameterSpec(NAME, "The scratchpad's name, e.g. report.md.", required = true),
                    ToolParameterSpec(TEXT, "The text to add."),
                    ToolParameterSpec(KEY, "A key in this session whose content is added instead of text."),
                    ToolParameterSpec(DESCRIPTION, "What the scratchpad is for, in a few words."),
                ),
                summary = "add to a scratchpad",
            ),
            ToolSpec(
                SEARCH,
                "Searches this conversation's scratchpads (or one) for the lines a regular expression matches, " +
                    "with the line around each.",
                listOf(
                    ToolParameterSpec(PATTERN, "The regular expression.", required = true),
                    ToolParameterSpec(NAME, "Only this scratchpad."),
                ),
                summary = "search the scratchpads",
                readOnly = true,
            ),
            ToolSpec(
                REPLACE,
                "Replaces text in a scratchpad: every place old stands by new. Without old, the whole content " +
                    "is replaced. Give new, or newKey to put in what is kept under that key in this session.",
                listOf(
                    ToolParameterSpec(NAME, "The scratchpad's name.", required = true),
                    ToolParameterSpec(OLD, "The text to replace, exactly as it stands."),
                    ToolParameterSpec(NEW, "The text to put in its place."),
                    ToolParameterSpec(NEW_KEY, "A key in this session whose content is put in its place instead of new."),
                ),
                summary = "replace text in a scratchpad",
            ),
        )

        override fun handles(name: String): Boolean = name in NAMES

        override fun run(call: ToolCall): String {
            // Blank arguments read as an empty object, so a bare scratchpad_read lists the
            // scratchpads.
            val args = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
                ?: return refuse("The arguments were not JSON.")
            // Trimmed, and blank counts as no name at all.
            val name = text(args, NAME)
            return try {
                when (call.name) {
                    READ -> if (name == null) {
                        said(mapOf("scratchpads" to pads.list(session).map { mapOf("name" to it.name, "description" to it.description, "characters" to it.content.length) }))
                    } else {
                        val pad = pads.find(session, name) ?: return refuse("This conversation has no scratchpad named $name.")
                        // The offset is clamped into 0..length: a negative one reads from the
                        // start, and one past the end gives empty content.
                        val from = args.path(OFFSET).asInt(0).coerceIn(0, pad.content.length)
                        // Reads at least one character, stopping at the end. For 10000 characters
                        // at offset 0 with the default 4000, until is 4000 and more is true; at
                        // offset 8000, until is 10000 and more is false.
                        val until = (from + args.path(LENGTH).asInt(DEFAULT_LENGTH).coerceAtLeast(1)).coerceAtMost(pad.content.length)
                        said(mapOf("name" to pad.name, "offset" to from, "content" to pad.content.substring(from, until), "characters" to pad.content.length, "more" to (until < pad.content.length)))
                    }
                    APPEND -> {
                        // The content is resolved before the name is checked. A key with nothing
                        // under it throws, and that is caught below.
                        val added = content(args, TEXT, KEY) ?: return refuse("Give text, or key naming content kept in this session.")
                        val pad = pads.append(session, name ?: return refuse("Name the scratchpad."), added, text(args, DESCRIPTION))
                        said(mapOf("name" to pad.name, "characters" to pad.content.length))
                    }
                    SEARCH -> {
                        // The pattern is not trimmed, so spaces at its ends are part of what is
                        // matched.
                        val pattern = args.path(PATTERN).asString("").ifEmpty { return refuse("Give pattern, a regular expression.") }
                        said(mapOf("hits" to pads.search(session, pattern, name)))
                    }
                    else -> {
                        val put = content(args, NEW, NEW_KEY) ?: return refuse("Give new, or newKey naming content kept in this session.")
                        // A blank old becomes null, which replaces the whole content.
                        val count = pads.replace(session, name ?: return refuse("Name the scratchpad."), args.path(OLD).asString("").ifEmpty { null }, put)
                        said(mapOf("name" to name, "replaced" to count))
                    }
                }
            } catch (refused: IllegalArgumentException) {
                refuse(refused.message ?: "That was refused.")
            } catch (slow: RegexTooSlowException) {
                refuse(slow.message ?: "The pattern took too long.")
            }
        }

        /** The text given under [field], or the content kept under the key given under [keyField]. */
        private fun content(args: JsonNode, field: String, keyField: String): String? {
            // Any string under field wins, even an empty one, so "" is used as the text and key is
            // not read.
            args.path(field).takeIf { it.isString }?.let { return it.asString() }
            val key = text(args, keyField) ?: return null
            // Stored bytes are read as UTF-8 text. A key with nothing under it is an error, not a
            // null.
            return store.content(session, key)?.bytes()?.toString(Charsets.UTF_8)
                ?: throw IllegalArgumentException(store.nothingUnder(session, key))
        }

        /**
         * Trimmed, with blank taken as absent.
         */
        private fun text(args: JsonNode, field: String): String? = args.path(field).asString("").trim().ifEmpty { null }

        private fun said(answer: Map<String, Any?>) = mapper.writeValueAsString(answer)

        private fun refuse(text: String) = mapper.writeValueAsString(mapOf("error" to text))
    }

    companion object {
        const val READ = "scratchpad_read"
        const val APPEND = "scratchpad_append"
        const val SEARCH = "scratchpad_search"
        const val REPLACE = "scratchpad_replace"
        val NAMES = setOf(READ, APPEND, SEARCH, REPLACE)
        private const val NAME = "name"
        private const val OFFSET = "offset"
        private const val LENGTH = "length"
        private const val TEXT = "text"
        private const val KEY = "key"
        private const val DESCRIPTION = "description"
        private const val PATTERN = "pattern"
        private const val OLD = "old"
        private const val NEW = "new"
        private const val NEW_KEY = "newKey"
        private const val DEFAULT_LENGTH = 4000
    }
}
