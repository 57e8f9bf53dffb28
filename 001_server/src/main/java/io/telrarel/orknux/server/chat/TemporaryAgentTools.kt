/*
 * Gives a non-temporary agent two conversation tools, one creating a temporary agent and one
 * dismissing it, through a per-agent ToolShed. shed decides whether the agent gets them, and the
 * inner Shed binds that agent and session for every call. Shed returns fixed specs and writes a
 * briefing that lists the creatable models. Its run parses the JSON arguments and calls
 * TemporaryAgents to create or dismiss. It uses AgentRunTools to ask the new agent at once or to
 * stop its running asks before removal, and every reply it returns is a JSON string built by said.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.TemporaryAgentRefusedException
import io.telrarel.orknux.server.agent.TemporaryAgents
import io.telrarel.orknux.server.agent.TemporaryTool
import io.telrarel.orknux.server.agent.TemporaryToolVisibility
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * AgentRunTools comes through an ObjectProvider and is resolved with `object` at each use, so it
 * is looked up only when a create carries a question or a dismiss runs.
 */
@Service
class TemporaryAgentTools(
    private val temporary: TemporaryAgents,
    private val mapper: ObjectMapper,
    private val asking: ObjectProvider<AgentRunTools>,
) {

    /**
     * A shed exists only with a session, for a non-temporary agent with at least one creatable
     * model id. For example, a temporary agent, or any agent called with a null session, gets
     * neither tool.
     */
    fun shed(agent: Agent, session: Long?): ToolShed? =
        if (session != null && !agent.temporary && agent.creatableModelIds.isNotEmpty()) {
            Shed(agent, session)
        } else {
            null
        }

    /**
     * Inner, so it reaches the outer temporary, mapper, asking, toolsIn and said; one instance
     * serves one agent in one session.
     */
    private inner class Shed(
        private val agent: Agent,
        private val session: Long,
    ) : ToolShed {

        /**
         * Every shed returns the same shared SPECS list.
         */
        override fun specs(): List<ToolSpec> = SPECS

        override fun briefing(): String {
            // Each pair from creatableModels is printed as its second part followed by its first
            // in parentheses.
            val models = temporary.creatableModels(agent)
            // The clause naming delegated tools is added only when the agent has some, so an agent
            // without them reads no empty list.
            return "You may create agents for this conversation with $CREATE, and ask them with " +
                "ask_agent like any other. Each thinks with one of these models, by modelId: " +
                models.joinToString(", ") { "${it.second} (${it.first})" } +
                ". An agent you create inherits nothing from you - only its instructions and the tools " +
                "you give it, which must be tools you hold yourself" +
                (if (agent.delegatedTools.isEmpty()) {
                    ""
                } else {
                    ", including the ones you hold only to hand on: " + agent.delegatedTools.joinToString(", ")
                }) +
                ". It cannot create agents itself. Dismiss one with $DISMISS when its work is done."
        }

        /**
         * run treats every name other than CREATE as a dismiss, so it relies on being called only
         * for names this accepts.
         */
        override fun handles(name: String): Boolean = name == CREATE || name == DISMISS

        override fun run(call: ToolCall): String {
            // Blank arguments become "{}", so an argument-less call parses as an empty object.
            // Text that is not JSON returns the error reply before TemporaryAgents is touched.
            val args = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
                ?: return said(mapOf("error" to "The arguments were not JSON."))
            // Only TemporaryAgentRefusedException becomes an error reply here; any other exception
            // leaves run.
            return try {
                if (call.name == CREATE) {
                    // A missing name or instructions is passed as an empty string. modelId takes a
                    // JSON number or a numeric string: 7 and " 7 " both give 7L, while "seven"
                    // gives null. tools is null when the key is absent, but a present yet unusable
                    // value becomes an empty list through toolsIn.
                    val made = temporary.create(
                        creator = agent,
                        session = session,
                        name = args.string(NAME).orEmpty(),
                        instructions = args.string(INSTRUCTIONS).orEmpty(),
                        modelId = args.path(MODEL_ID).let { node ->
                            if (node.isNumber) node.asLong() else args.string(MODEL_ID)?.trim()?.toLongOrNull()
                        },
                        tools = if (args.has(TOOLS)) toolsIn(args.path(TOOLS)) else null,
                        description = args.string(DESCRIPTION),
                    )
                    // A blank question counts as no question, so nothing is asked.
                    val question = args.string(QUESTION)?.trim()?.takeIf { it.isNotEmpty() }
                    val asked = question?.let {
                        // The ask uses made.name, which can differ from the name requested.
                        val ask = mapper.writeValueAsString(mapOf(AGENT to made.name, MESSAGE to it))
                        // Any failure running the ask or parsing its reply gives null, so the
                        // creation is still reported, just without an asked entry. A parsed reply
                        // is embedded as JSON, not as a quoted string.
                        runCatching {
                            mapper.readTree(
                                asking.`object`.run(
                                    agent = agent,
                                    arguments = ask,
                                    session = session,
                                ),
                            )
                        }.getOrNull()
                    }
                    said(
                        buildMap<String, Any> {
                            put("created", made.name)
                            // Renaming is reported only when the trimmed, non-blank requested name
                            // differs from made.name. For example, a request for "scout" that
                            // comes back as "scout2" adds the renamed line.
                            args.string(NAME)?.trim()?.takeIf { it.isNotEmpty() && it != made.name }?.let {
                                put(
                                    "renamed",
                                    "It is called \"${made.name}\" rather than \"$it\", which was in use. Ask it by that name.",
                                )
                            }
                            // Plain and required tools are merged, deduplicated and sorted;
                            // delegated tools are listed apart under handOn.
                            put("tools", (made.tools + made.requiredTools).distinct().sorted())
                            put("handOn", made.delegatedTools.sorted())
                            // noTools appears only when all three tool lists are empty.
                            if (made.tools.isEmpty() && made.requiredTools.isEmpty() && made.delegatedTools.isEmpty()) {
                                put(
                                    "noTools",
                                    "It was given no tools, so it can only answer from what it knows. Give it " +
                                        "tools by dismissing it and creating it again with them.",
                                )
                            }
                            asked?.let { put("asked", it) }
                            // The note's first sentence depends on whether the immediate ask
                            // produced a reply.
                            put(
                                "note",
                                (if (asked != null) {
                                    "It has been asked; what the ask says is under asked. Ask it again with " +
                                        "ask_agent, agent \"${made.name}\". "
                                } else {
                                    "Ask it with ask_agent, agent \"${made.name}\". "
                                }) + "It lasts as long as this conversation is in use; dismiss it with " +
                                    "$DISMISS when done.",
                            )
                        },
                    )
                } else {
                    // A missing agent argument becomes an empty name, which is passed on to both
                    // stop and dismiss.
                    val name = args.string(AGENT).orEmpty()
                    // Stops whatever it is still doing for this agent before it is removed.
                    val stopped = runCatching {
                        // The count is the number of entries under "stopped" in stop's reply. A
                        // missing field gives 0, and any failure calling stop or parsing also
                        // counts as 0.
                        mapper.readTree(
                            asking.`object`.stop(
                                agent,
                                session,
                                mapper.writeValueAsString(mapOf(AGENT to name)),
                            ),
                        ).path("stopped").size()
                    }.getOrDefault(0)
                    // Stopping runs before dismissal, so if dismiss is refused, the asks have
                    // already been stopped.
                    val gone = temporary.dismiss(agent, session, name)
                    said(
                        buildMap<String, Any> {
                            put("dismissed", gone.name)
                            // Stop details are added only when something was stopped. The wording
                            // follows the count: 1 gives "an ask … it was", while 3 gives "3 asks
                            // … they were".
                            if (stopped > 0) {
                                put("stopped", stopped)
                                put(
                                    "note",
                                    "It was still working on ${if (stopped == 1) "an ask" else "$stopped asks"} " +
                                        "of yours; ${if (stopped == 1) "it was" else "they were"} stopped, " +
                                        "and nothing more comes back from ${if (stopped == 1) "it" else "them"}.",
                                )
                            }
                        },
                    )
                }
            } catch (refused: TemporaryAgentRefusedException) {
                // The refusal's message goes back to the caller as the error text.
                said(mapOf("error" to refused.message))
            }
        }
    }

    /** The tools you give one: a list of names, or of `{name, visibility}`. */
    private fun toolsIn(node: JsonNode): List<TemporaryTool> {
        // tools may arrive as a JSON array or as a string holding one. A string that fails to
        // parse, or anything that is not an array, gives an empty list.
        val list = if (node.isString) runCatching { mapper.readTree(node.asString()) }.getOrNull() ?: return emptyList() else node
        if (!list.isArray) return emptyList()
        // A string entry gets OFFER. An object entry needs a string name or it is dropped, and any
        // other entry kind is dropped too. Visibility is trimmed and upper-cased before matching:
        // " delegate " gives DELEGATE, while "hidden" falls back to OFFER.
        return list.values().mapNotNull { one ->
            when {
                one.isString -> TemporaryTool(one.asString(), TemporaryToolVisibility.OFFER)
                one.isObject -> TemporaryTool(
                    name = one.string(NAME) ?: return@mapNotNull null,
                    visibility = one.string(VISIBILITY)?.trim()?.uppercase()
                        ?.let { said -> TemporaryToolVisibility.entries.firstOrNull { it.name == said } }
                        ?: TemporaryToolVisibility.OFFER,
                )
                else -> null
            }
        }
    }

    /** A string field of the node; null when it is missing or not a string. */
    private fun JsonNode.string(name: String): String? = path(name).takeIf { it.isString }?.asString()

    /**
     * Serializes any reply, map or error alike, to the JSON string run returns.
     */
    private fun said(value: Any?): String = mapper.writeValueAsString(value)
    /**
     * CREATE and DISMISS are public; the argument keys stay private to this class.
     */
    companion object {
        const val CREATE = "agent_create"
        const val DISMISS = "agent_dismiss"

        private const val NAME = "name"
        private const val INSTRUCTIONS = "instructions"
        private const val MODEL_ID = "modelId"
        private const val TOOLS = "tools"
        private const val VISIBILITY = "visibility"
        private const val DESCRIPTION = "description"
        private const val AGENT = "agent"
        private const val QUESTION = "question"
        /** What ask_agent calls the message it passes on. */
        private const val MESSAGE = "message"

        // The schema declares modelId an integer and each tool entry an object with a required
        // name. run parses more loosely than this, also taking numeric strings for modelId and
        // bare strings or a string-encoded array for tools.
        val SPECS = listOf(
            ToolSpec(
                name = CREATE,
                description = "Creates a temporary agent for this conversation, which you then ask with " +
                    "ask_agent like any other agent. It inherits nothing from you: no catalogs, connections, " +
                    "servers or grants - only the instructions and the tools you give it here, and you may " +
                    "give only tools you hold yourself, including the ones you hold only to hand on. It " +
                    "cannot create agents itself. It lasts while this conversation is in use; dismiss it " +
                    "with agent_dismiss when its work is done, which also stops anything it is still doing " +
                    "for you.",
                parameters = listOf(
                    ToolParameterSpec(
                        name = NAME,
                        description = "What to call it - the name you ask it by.",
                        required = true,
                    ),
                    ToolParameterSpec(
                        name = INSTRUCTIONS,
                        description = "Its system prompt: what it is for and how it works. It knows nothing else, so say all of it.",
                        required = true,
                    ),
                    ToolParameterSpec(
                        name = MODEL_ID,
                        description = "Which model it thinks with, by id: one of the models your briefing " +
                            "says you may create agents with.",
                        required = true,
                        schema = mapOf("type" to "integer"),
                    ),
                    ToolParameterSpec(
                        name = TOOLS,
                        description = "The tools to give it, each {name, visibility}: ALWAYS carried every " +
                            "turn, OFFER found when needed, or DELEGATE held only to hand on. Only tools " +
                            "you hold. Always given: [] for an agent that answers from what it knows " +
                            "alone; left out, nothing is created.",
                        required = false,
                        schema = mapOf(
                            "type" to "array",
                            "items" to mapOf(
                                "type" to "object",
                                "properties" to mapOf(
                                    "name" to mapOf("type" to "string"),
                                    "visibility" to mapOf(
                                        "type" to "string",
                                        "enum" to listOf("ALWAYS", "OFFER", "DELEGATE"),
                                    ),
                                ),
                                "required" to listOf("name"),
                            ),
                        ),
                    ),
                    ToolParameterSpec(
                        name = DESCRIPTION,
                        description = "A line saying what it does. Optional.",
                        required = false,
                    ),
                    ToolParameterSpec(
                        name = QUESTION,
                        description = "Optional: what to ask it straight away, in full, as ask_agent would " +
                            "- it starts at once and you wait for its answer the same way. Left out, it " +
                            "is created and waits to be asked.",
                        required = false,
                    ),
                ),
            ),
            ToolSpec(
                name = DISMISS,
                description = "Removes a temporary agent you created in this conversation, by name. An ask " +
                    "of yours it is still working on is stopped, and nothing more comes back from it.",
                parameters = listOf(
                    ToolParameterSpec(
                        name = AGENT,
                        description = "Which of the agents you created, by name.",
                        required = true,
                    ),
                ),
            ),
        )
    }
}
