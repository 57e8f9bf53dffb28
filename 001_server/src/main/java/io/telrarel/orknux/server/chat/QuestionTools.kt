package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.interaction.InteractionOption
import io.telrarel.orknux.server.interaction.InteractionOptions
import io.telrarel.orknux.server.interaction.InteractionRequest
import io.telrarel.orknux.server.interaction.Interactions
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionInbox
import io.telrarel.orknux.server.task.TaskRepository
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * What lets an agent put a *question* to the person it is talking with, with the answers it can
 * think of offered as options to click. The person can also answer in their own words.
 *
 * The tool only runs where somebody reads the conversation and can answer a question card: a
 * chat window, the quick-chat window or a task's requests ([offered]). Elsewhere it refuses, and
 * the model asks in prose instead.
 */
@Service
class QuestionTools(
    private val interactions: ObjectProvider<Interactions>,
    private val inbox: SessionInbox,
    private val mapper: ObjectMapper,
    private val chats: ChatSessionRepository,
    private val sessions: LlmSessionRepository,
    private val tasks: TaskRepository,
) {
    companion object {
        const val ASK = "ask_person"

        /** The interaction kind the questions are asked as. */
        const val KIND = "agent.question"

        const val QUESTION = "question"
        const val OPTIONS = "options"
        const val LABEL = "label"
        const val DESCRIPTION = "description"
        const val MULTIPLE = "multiple"

        private const val FEWEST_OPTIONS = 2
        private const val MOST_OPTIONS = 8

        val SPEC = ToolSpec(
            name = ASK,
            description = "Asks the person a question in this conversation, with the answers you can " +
                "think of drawn as options to click. Each option has a short label and a description " +
                "of what choosing it means. The person can also answer in their own words. Use it for " +
                "every question you put to the person whose answers you can list - a decision, a " +
                "preference, a quiz or a test question - instead of writing the choices as a list in " +
                "your answer and asking them to reply with one. Set multiple when several may be " +
                "chosen at once. The answer reaches you later: after asking, end your turn without " +
                "writing anything else.",
            parameters = listOf(
                ToolParameterSpec(
                    name = QUESTION,
                    description = "The question, in one sentence ending with a question mark.",
                    required = true,
                ),
                ToolParameterSpec(
                    name = OPTIONS,
                    description = "2 to 8 answers, each a label of a few words and a description of " +
                        "one line. Do not add an Other option: the person can always write their " +
                        "own.",
                    required = true,
                    schema = mapOf(
                        "type" to "array",
                        "items" to mapOf(
                            "type" to "object",
                            "properties" to mapOf(
                                LABEL to mapOf("type" to "string"),
                                DESCRIPTION to mapOf("type" to "string"),
                            ),
                            "required" to listOf(LABEL),
                        ),
                    ),
                ),
                ToolParameterSpec(
                    name = MULTIPLE,
                    description = "Whether the person may choose more than one. False if left out.",
                    schema = mapOf("type" to "boolean"),
                ),
            ),
            summary = "ask the person a question with options to choose from",
        )
    }

    /**
     * Whether [agent] is offered [ASK]: it must be granted the tool, and a given session must be
     * one read where a question card can be answered. Without a session it is offered.
     */
    fun offered(agent: Agent, session: Long?): Boolean =
        BuiltInTools.granted(agent, ASK) && (session == null || readInOrknux(session))

    /** Whether a place that can show an answer back reads this session: a chat window (it has a
     *  [ChatSession] row), the quick-chat window or a task's, which waits for the answer. */
    private fun readInOrknux(session: Long): Boolean =
        chats.findFirstByLlmSessionId(session) != null ||
            sessions.findById(session).map { it.keyPrefix == "quick-chat" }.orElse(false) ||
            tasks.findFirstBySessionId(session) != null

    fun handles(name: String): Boolean = name == ASK

    fun run(agent: Agent, arguments: String, sessionId: Long?): String {
        // Without a session there is no inbox to deliver the answer to, although offered lets the
        // tool be listed in that case.
        if (sessionId == null) return refuse("There is no conversation to ask in, so there is nobody to ask")
        // Running rechecks the grant and the place the session is read, since a call can arrive
        // for a tool the agent was not offered.
        if (!offered(agent, sessionId))
            return refuse(
                "Nobody reads this conversation where a question card can be answered - it is not " +
                    "a chat. Ask in your reply instead, with the options written out, and the " +
                    "answer comes back the way this conversation's messages do",
            )

        // A blank argument string is read as an empty object, so it fails on the missing question
        // rather than as unparseable JSON.
        val args = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()
            ?: return refuse("The arguments were not a JSON object")

        // A question that is missing, not a string, or only whitespace is refused; otherwise it is
        // kept trimmed.
        val question = args.path(QUESTION).takeIf { it.isString }?.stringValue()?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return refuse("Write the question to ask")

        // A model sometimes sends the options as a JSON string instead of an array: parse it,
        // and keep the node as it is when that fails.
        val optionsArg =
            args.path(OPTIONS).let { node ->
                if (node.isString) runCatching { mapper.readTree(node.stringValue()) }.getOrNull() ?: node
                else node
            }
        val options = if (optionsArg.isArray) {
            // Entries that are neither a non-blank string nor an object with a non-blank string
            // label are skipped instead of refusing the whole call.
            optionsArg.values().mapNotNull { node ->
                when {
                    // A bare string is an option with a label and no description.
                    node.isString -> node.stringValue()?.trim()?.takeIf { it.isNotEmpty() }?.let { it to null }
                    // A description that is missing, not a string, or blank after trimming becomes
                    // null.
                    node.isObject -> node.path(LABEL).takeIf { it.isString }?.stringValue()?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { label ->
                            label to node.path(DESCRIPTION).takeIf { it.isString }?.stringValue()
                                ?.trim()?.takeIf { it.isNotEmpty() }
                        }
                    else -> null
                }
            }
        } else {
            // A missing or non-array options value gives no options and falls to the count refusal
            // below.
            emptyList()
        }
        // The count is checked after dropping unusable entries, so three options of which two lack
        // a label leave one and are refused.
        if (options.size !in FEWEST_OPTIONS..MOST_OPTIONS)
            return refuse("Give between $FEWEST_OPTIONS and $MOST_OPTIONS options, each with a label and a description")
        // Labels are compared ignoring case, so "Yes" and "yes" count as the same option and the
        // call is refused.
        if (options.map { it.first.lowercase() }.toSet().size != options.size)
            return refuse("Give each option a different label")

        // Anything that is not plainly true is false.
        val multiple = args.path(MULTIPLE).let { it.isBoolean && it.asBoolean() }

        // The interactions service is looked up on each call rather than injected directly.
        val ints = interactions.`object`
        val asked = ints.ask(
            workspaceId = agent.workspaceId,
            llmSessionId = sessionId,
            kind = KIND,
            subjectId = null,
            askedBy = agent.name,
            question = question,
            options = options.mapIndexed { index, (label, desc) ->
                InteractionOption((index + 1).toString(), label, null, desc)
            },
            multiple = multiple,
            allowsText = true,
        )

        // The reply tells the model the question is pending and to end its turn, since the answer
        // arrives later as a session event.
        return mapper.writeValueAsString(
            mapOf(
                "asked" to asked.id,
                "status" to "pending",
                "note" to "The person has been shown the question with " +
                    (if (multiple) "the options to tick" else "an option to choose") +
                    " and a box to answer in their own words. Their answer reaches you later; end " +
                    "your turn now, without repeating the question or the options.",
            ),
        )
    }

    /**
     * Writes the answer as a session event for the model, and returns the answer as one line.
     *
     * `chosen` is whatever was ticked and `text` whatever was written: either may be the empty
     * list/null and both may be present.
     */
    fun answered(request: InteractionRequest, options: List<String>, text: String?, by: String): String {
        // Ids that match no stored option are dropped silently, so a stale or unknown id adds
        // nothing to the answer.
        val labels = InteractionOptions.decode(request.options).associate { it.id to it.label }
        val chosen = options.mapNotNull { labels[it] }

        val said = buildString {
            append("$by answered your question \"${request.question}\": ")
            if (chosen.isNotEmpty()) {
                append(chosen.joinToString(", ") { "\"$it\"" })
            }
            if (text != null) {
                // With no option chosen the line reads "answered your question ...: in their own
                // words: "...""; with both, the text follows the labels.
                if (chosen.isNotEmpty()) append(", and wrote: ") else append("in their own words: ")
                append("\"$text\"")
            }
            append(".")
        }
        // The answer is posted to the session that asked, so the model sees it on its next turn.
        inbox.post(request.llmSessionId, SessionEventKind.ANSWER, said)

        // Chosen labels come first, then the written text in quotes; with neither, the result is
        // the empty string.
        return (chosen + listOfNotNull(text?.let { "\"$it\"" })).joinToString(", ")
    }

    fun dismissed(request: InteractionRequest, by: String): String {
        // Dismissal is posted under the same ANSWER kind, so the model is told it will get no
        // answer and must not ask again.
        inbox.post(
            request.llmSessionId,
            SessionEventKind.ANSWER,
            "$by dismissed your question \"${request.question}\" without answering it. Do not ask " +
                "it again. Carry on without the answer where you can; where you cannot, say in " +
                "one short line what you would need, and stop.",
        )
        return "Dismissed"
    }

    /**
     * Refusals are returned as a JSON object with an error field instead of thrown, so the model
     * reads the reason and can retry.
     */
    private fun refuse(text: String) = mapper.writeValueAsString(mapOf("error" to text))
}
