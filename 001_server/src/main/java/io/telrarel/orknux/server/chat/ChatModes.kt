package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.interaction.InteractionOption
import io.telrarel.orknux.server.interaction.InteractionRequest
import io.telrarel.orknux.server.interaction.Interactions
import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionInbox
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * What a conversation's mode does to what it may do: a [ToolShed] for the modes that change
 * anything.
 *
 * In plan mode the conversation is lent one tool that puts the plan to the person, with
 * buttons to approve it, keep planning or reject it.
 *
 * In auto mode nothing is lent: the conversation is only told to go on from the goal given
 * rather than asking the person whether to go on, and keeps what it holds.
 *
 * When the person answers a plan, the conversation is told which way they went: approving
 * also takes plan mode off it, keeping planning and rejecting leave it in plan mode.
 */
@Service
class ChatModes(
    private val chats: ChatSessionRepository,
    private val interactions: ObjectProvider<Interactions>,
    private val inbox: SessionInbox,
    private val mapper: ObjectMapper,
) {
    /** The mode a conversation has, or [ChatMode.DEFAULT] where it has none. */
    fun of(llmSessionId: Long?): ChatMode =
        llmSessionId?.let { chats.findFirstByLlmSessionId(it)?.mode } ?: ChatMode.DEFAULT

    /**
     * What a mode does to what the conversation is lent: [Planning] in plan mode, [Going]
     * in auto mode, none by default.
     */
    fun shed(mode: ChatMode, agent: Agent, session: Long?): ToolShed? = when (mode) {
        ChatMode.DEFAULT -> null
        ChatMode.PLAN -> Planning(agent, session)
        ChatMode.AUTO -> Going
    }

    /**
     * What a person's answer to a presented plan comes to: the conversation is told which
     * way they went, and the returned text sums the answer up.
     */
    fun answered(request: InteractionRequest, options: List<String>, text: String?, by: String): String {
        // A null note adds nothing; a given note is quoted into every message posted below.
        val said = text?.let { " They added: \"$it\"." } ?: ""

        // Approve is checked before reject, so a selection holding both counts as approval.
        if (APPROVE in options) {
            // Approving takes the conversation out of plan mode.
            chats.findFirstByLlmSessionId(request.llmSessionId)?.let { chat ->
                if (chat.mode == ChatMode.PLAN) {
                    chat.mode = null
                    chats.save(chat)
                }
            }
            // The plan text itself is sent back, since the conversation ended its turn without
            // holding the approved steps in its answer.
            inbox.post(
                request.llmSessionId, SessionEventKind.ANSWER,
                "$by approved your plan.$said This conversation has left plan mode, and every " +
                    "tool you hold runs again. Carry the plan out now, step by step:\n\n" +
                    request.question,
            )
            return "Approved"
        }
        if (REJECT in options) {
            inbox.post(
                request.llmSessionId, SessionEventKind.ANSWER,
                "$by rejected your plan.$said Do not carry any of it out. This conversation " +
                    "stays in plan mode; say in a sentence that you will not go ahead, and ask " +
                    "what they want instead.",
            )
            // A note is appended after the verdict, e.g. rejecting with "too risky" gives:
            // Rejected, "too risky".
            return listOfNotNull("Rejected", text?.let { "\"$it\"" }).joinToString(", ")
        }
        // Anything else keeps planning.
        inbox.post(
            request.llmSessionId, SessionEventKind.ANSWER,
            "$by did not approve your plan yet and asked you to keep planning.$said Look " +
                "further where it needs it, then present the plan again.",
        )
        // Any other selection still keeps planning, but the summary names it only when
        // KEEP_PLANNING was chosen; with no option and no note it is empty.
        return listOfNotNull("Keep planning".takeIf { KEEP_PLANNING in options }, text?.let { "\"$it\"" })
            .joinToString(", ")
    }

    private inner class Planning(private val agent: Agent, private val session: Long?) : ToolShed {
        override fun specs(): List<ToolSpec> = listOf(PRESENT_SPEC)

        override fun briefing(): String = PLAN_BRIEFING

        override fun handles(name: String): Boolean = name == PRESENT

        override fun run(call: ToolCall): String {
            fun refuse(said: String): String = mapper.writeValueAsString(mapOf("error" to said))

            // Without a conversation there is nowhere for the plan to go, so the call is refused
            // rather than thrown; refusals come back to the model as a JSON object with one
            // "error" key.
            val conversation = session ?: return refuse("There is no conversation to present a plan in")
            // Blank arguments are read as an empty object, which then fails on the missing plan
            // rather than on parsing; unreadable JSON is refused, not thrown.
            val arguments = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
                ?: return refuse("The arguments were not a JSON object")
            // Only a string plan counts; a number, object or whitespace-only text is refused, and
            // the stored question is the trimmed text.
            val plan = arguments.path("plan").takeIf { it.isString }?.stringValue()?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return refuse("Write the plan to present")
            // The limit is checked after trimming, so surrounding whitespace does not count toward
            // it.
            if (plan.length > MOST_PLAN_CHARS) return refuse("Keep the plan under $MOST_PLAN_CHARS characters")

            // The interactions bean is fetched only when a plan is actually presented, not when
            // the service is built.
            val asked = interactions.getObject().ask(
                workspaceId = agent.workspaceId,
                llmSessionId = conversation,
                kind = KIND,
                subjectId = null,
                askedBy = agent.name,
                question = plan,
                options = listOf(
                    InteractionOption(APPROVE, "Approve", "primary"),
                    InteractionOption(KEEP_PLANNING, "Keep planning"),
                    InteractionOption(REJECT, "Reject"),
                ),
            )
            // The turn stops here; the person's answer is said back to the conversation later.
            throw PlanPresented(asked.id)
        }
    }

    /**
     * A single shared instance suffices because auto mode holds no per-conversation state.
     */
    private object Going : ToolShed {
        // Nothing to lend: the briefing tells the conversation to go on, and what it holds
        // does not change.
        override fun specs(): List<ToolSpec> = emptyList()

        override fun briefing(): String = AUTO_BRIEFING

        /**
         * Since handles() is always false and specs() is empty, no call should be routed here.
         */
        override fun run(call: ToolCall): String {
            error("Auto mode lends no tools")
        }

        override fun handles(name: String): Boolean = false
    }

    companion object {
        const val PRESENT = "present_plan"
        const val PLAN = "plan"

        /**
         * This kind tags the interaction so a person's answer can be recognised as an answer to a
         * presented plan.
         */
        const val KIND = "agent.plan"

        const val APPROVE = "approve"
        const val KEEP_PLANNING = "keep-planning"
        const val REJECT = "reject"

        // Longest plan accepted, in characters.
        private const val MOST_PLAN_CHARS = 20_000

        /**
         * alwaysAllowed lets this tool run in plan mode, where the tools that change things are
         * refused.
         */
        val PRESENT_SPEC = ToolSpec(
            name = PRESENT,
            description = "Puts your plan to the person in this conversation, with a button to " +
                "approve it and one to keep planning. Call it once you know what you would do. " +
                "The answer reaches you later: after calling it, end your turn without writing " +
                "the plan out again.",
            parameters = listOf(
                ToolParameterSpec(
                    "plan",
                    "The plan, in markdown: what you found in a few lines, then the steps you " +
                        "would take, each saying what it changes.",
                    true,
                ),
            ),
            summary = "put your plan to the person for approval",
            alwaysAllowed = true,
        )

        /**
         * The briefing names the tool through PRESENT_SPEC, so renaming PRESENT keeps the two in
         * step.
         */
        val PLAN_BRIEFING =
            "This conversation is in plan mode. Only the tools that change nothing will run; " +
                "everything else you hold is refused until the person approves a plan, so do " +
                "not try to make the change and do not ask for the withheld tools. Look into " +
                "what was asked, then put your plan to the person with ${PRESENT_SPEC.name}: what you found, " +
                "then the steps, each saying what it will change. If the person asks something " +
                "instead, answer it and stay in plan mode."

        val AUTO_BRIEFING =
            "This conversation is in auto mode. Carry the work through with the tools you hold " +
                "without stopping to ask the person whether to go on; a step that would wait for " +
                "their leave goes ahead. Ask only where you need a decision that is theirs to " +
                "make. What you hold is unchanged: auto mode gives you no tool you were not granted."
    }
}
