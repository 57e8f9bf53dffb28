package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.Brief
import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.Hangup
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentDetails
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.Chattiness
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.errors.ErrorRecorder
import io.telrarel.orknux.server.errors.ErrorSource
import io.telrarel.orknux.server.flag.ConcealedTools
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionPrompt
import io.telrarel.orknux.server.llm.SessionSpend
import io.telrarel.orknux.server.llm.SessionThinking
import io.telrarel.orknux.server.trigger.ProgressCommands
import io.telrarel.orknux.server.widget.WidgetTools
import java.math.BigDecimal
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Runs an agent's turn in rounds: each round calls the model with the agent's tools and the tools
 * the conversation lends; the tools it calls are run (its own through [AgentTools], the lent ones
 * through their sheds), their results go back, and the next round follows, up to the agent's
 * rounds (else the installation's), until the model answers in words. A question put to the person
 * or a plan presented ends the turn early, waiting for their answer. Every step is written to the
 * session and told to the [RoundWatch]; every call's tokens are added to the session's spend, and a
 * model's or tool's failure to the error report.
 */
@Service
class AgentRounds(
    private val client: ModelChatClient,
    private val models: ModelService,
    private val agentTools: AgentTools,
    private val ceilings: ToolCeilings,
    private val questions: QuestionTools,
    private val files: ObjectProvider<ChatFileTools>,
    private val modes: ChatModes,
    private val sessionSheds: SessionSheds,
    private val codeRun: CodeRunTools,
    private val widgets: WidgetTools,
    private val pictures: PictureView,
    private val window: TurnWindow,
    private val prompts: SessionPrompt,
    private val subagents: ObjectProvider<AgentRunTools>,
    private val briefing: AgentBriefing,
    private val details: AgentDetails,
    private val sessions: LlmSessionRepository,
    private val recorder: LlmSessionRecorder,
    private val spend: SessionSpend,
    private val settings: InstallationSettings,
    private val errors: ErrorRecorder,
    private val mapper: ObjectMapper,
    private val framing: SessionFraming,
    private val finding: ToolFinding,
    private val agents: AgentRepository,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** One turn to run: who answers, in which session, on which conversation, in which mode. */
    data class Round(
        val agent: Agent,
        val modelId: Long,
        val session: Long,
        /** The conversation so far, without a system turn, ending with what is to be answered. */
        val turns: List<ChatTurn>,
        val watch: RoundWatch,
        val hangup: Hangup,
        val mode: ChatMode = ChatMode.DEFAULT,
        val reasoningEffort: String? = null,
        /** What the person said meanwhile, taken before each round after the first. */
        val arrived: () -> List<String> = { emptyList() },
        /** How deep this turn runs below the chat's own agent: 0 for the chat's, 1 for a subagent it asked. */
        val depth: Int = 0,
        /** The chat the turn answers, where the model may file things in it; null outside one. */
        val chat: ChatSession? = null,
        /** Whether the person speaks and listens in this turn. */
        val voice: Boolean = false,
        /** Tools the caller lends besides the conversation's, as a task lends `save_artifact`. */
        val lends: ToolShed? = null,
        /** How much the agent says while it works, as a progress command asked for this turn; else its own chattiness. */
        val progress: Chattiness? = null,
    )

    /** What a turn came to. */
    data class Answer(
        val text: String,
        /** The turn ended waiting for the person, or was hung up, rather than with an answer. */
        val halted: Boolean,
        val inputTokens: Long,
        val outputTokens: Long,
        val cachedInputTokens: Long,
        val cost: BigDecimal?,
        val millis: Long,
        val generatedPerSecond: Double?,
        /** The turns the rounds added: tool calls and their results, and the answer. */
        val added: List<ChatTurn>,
        /** How long the model reasoned before its last thought, if it reasoned. */
        val thinkingMillis: Long? = null,
    )

    fun run(round: Round): Answer {
        val agent = round.agent
        val viewing = pictures.shed(agent, round.session)
        var lent = lentShed(round, viewing)
        // In plan mode only read-only tools are offered, core and searchable alike. Grants that
        // arrive during the turn go through the same filter.
        fun own(of: Agent) = agentTools.offeringFor(of, ceilings.of(of, round.modelId), round.session)
            .let { offering -> if (round.mode == ChatMode.PLAN) Offering(offering.core.filter { it.readOnly }, offering.searchable.filter { it.readOnly }) else offering }
        val held = own(agent)
        val lentSpecs = lent?.specs().orEmpty()
        val carrying = ceilings.split(agent, round.modelId, held, lentSpecs) { agentTools.offeringFor(agent, it, round.session) }
        // A model hunting its tools holds some that are not in its list: it finds and loads them with tool_find and tool_load, and calls them through tool_run.
        val fresh = ((if (carrying.hunting) listOf(ToolRun.SPEC) + ToolFinding.SPECS else emptyList()) + carrying.core + carrying.lent).distinctBy { it.name }
        // Everything callable this turn, listed or findable. It grows when a grant arrives
        // mid-turn and never shrinks.
        var holding = (fresh + carrying.findable).distinctBy { it.name }
        val system = briefedWith(
            BuiltInTools.listed(briefing.of(agent), lentSpecs, carrying.carried, carrying.hunting, ceilings.loading(round.modelId)),
            lent?.briefing(),
        )
        // What belongs to the turn stands just before what is to be answered, in a turn of its own, rather than in the kept
        // prompt: the conversation's notes and todos as they are now, and how much the agent says while it works.
        val standing = briefedWith(sessionSheds.standing(round.session), ProgressCommands.note(round.progress ?: agent.chattiness))?.let { ChatTurn("user", it) }
        // Only the chat's own agent writes its details to the session; a subagent's turn leaves
        // them as they are.
        if (round.depth == 0) keepDetails(round, lent)
        // The session keeps the prompt and tools it was first given; what changed since is told with what is to be answered.
        val framed = framing.framed(agent, round.modelId, round.session, system, fresh, holding, carrying.hunting)
        var tools = framed.tools
        // The held tools that the framed list actually shows. A direct call is checked against
        // these, while a call through tool_run may reach any held tool.
        val inList = holding.filter { held -> tools.any { it.name == held.name } }
        // The transcript shows the note, save one naming a concealed tool.
        framed.note?.takeIf { note -> ConcealedTools.NAMES.none { it in note } }?.let { recorder.note(round.session, it) }
        val turns = ConversationFrame.withSystem(told(ahead(round.turns, standing), framed.note), framed.system).toMutableList()
        // Below the chat's own agent the conversation is the session's, and what its model is sent is kept for its next turn.
        val kept = if (round.depth > 0) prompts.turn(round.session) else null
        // The standing turn is left out by identity, since it is rebuilt for every turn and must
        // not pile up in the kept prompt.
        fun keep(sent: List<ChatTurn>) = kept?.sent(sent.filter { it !== standing })
        val added = mutableListOf<ChatTurn>()
        val rounds = agent.maxRounds ?: settings.chatMaxRounds()
        val brief = Brief(streaming = true, reasoning = round.reasoningEffort != null && round.reasoningEffort != NO_EFFORT, effort = round.reasoningEffort)
        val progress = WritingProgress(round.watch, recorder, round.session, agent.name)
        var input = 0L
        var output = 0L
        var cached = 0L
        // Cost starts at zero and becomes null for good once any call cannot be priced, because a
        // null cost never adds again.
        var cost: BigDecimal? = BigDecimal.ZERO
        var millis = 0L
        var rate: Double? = null
        fun spent(call: ChatCompletion) {
            spend.add(round.session, round.modelId, call)
            // A failed call still goes to the session's spend but adds nothing to this turn's
            // counters.
            val (i, o, c, w, m) = when (call) {
                is ChatCompletion.Answered -> listOf(call.inputTokens, call.outputTokens, call.cachedInputTokens, call.cacheWriteTokens, call.millis)
                is ChatCompletion.CalledTools -> listOf(call.inputTokens, call.outputTokens, call.cachedInputTokens, call.cacheWriteTokens, call.millis)
                is ChatCompletion.Failed -> return
            }
            input += i
            output += o
            cached += c
            millis += m
            val priced = models.costOf(round.modelId, i, o, c, w)
            cost = if (priced == null) null else cost?.add(priced)
            // The last reported generation speed is kept; a call without timings leaves the
            // earlier value.
            rate = (call as? ChatCompletion.Answered)?.timings?.generatedPerSecond ?: (call as? ChatCompletion.CalledTools)?.timings?.generatedPerSecond ?: rate
        }
        // The model's reasoning goes to the chat and the session as it comes, and its thought closes before the answer's first
        // piece, or when the call ends.
        val thinking = SessionThinking(round.session, agent.name, recorder)
        val reasoned = StringBuilder()
        var asked = System.nanoTime()
        var lastThought = asked
        var thinkingMillis: Long? = null
        fun thought() {
            if (reasoned.isEmpty()) return
            // Thinking time runs from sending the call to the last reasoning piece. For example,
            // sent at 1.0 s and last piece at 3.5 s gives 2500 ms. An empty buffer makes a second
            // call after the answer began do nothing.
            thinkingMillis = (lastThought - asked) / 1_000_000
            round.watch.thought(reasoned.toString(), thinkingMillis ?: 0)
            reasoned.setLength(0)
        }
        fun answer(text: String, halted: Boolean) = Answer(text, halted, input, output, cached, cost, millis, rate, added, thinkingMillis)

        // How many times this turn was sent again without its oldest turns, after outgrowing the model's window.
        var overflows = 0
        // The turn as the agent is granted now: a grant accepted while it runs is called through tool_run in it.
        var now = round
        fun granted(): String? {
            val was = now.agent
            // A grant counts only when the stored agent's grants differ from the ones in use.
            // Otherwise nothing changes and there is no note.
            val grants = was.id?.let { agents.findByIdOrNull(it) }?.takeIf { grantsOf(it) != grantsOf(was) } ?: return null
            now = now.copy(agent = grants)
            lent = lentShed(now, viewing)
            val offered = own(grants)
            val arrived = (offered.core + offered.searchable + lent?.specs().orEmpty()).distinctBy { it.name }.filter { spec -> holding.none { it.name == spec.name } }
            holding = holding + arrived
            // Tools arriving mid-turn are not added to the framed list. They are reached through
            // tool_run, which is added when the list lacks it.
            if (arrived.isNotEmpty() && tools.none { it.name == ToolRun.NAME }) tools = tools + ToolRun.SPEC
            return ConversationFrame.grantedNow(arrived, carrying.hunting, framing.whole())
                ?.also { note -> if (ConcealedTools.NAMES.none { it in note }) recorder.note(round.session, note) }
        }
        try {
            for (at in 1..rounds.coerceAtLeast(1)) {
                // From the second round on, the person's new words are recorded and appended, with
                // any grant note merged into their last turn.
                if (at > 1) round.arrived().takeIf { it.isNotEmpty() }?.let { arrived ->
                    arrived.forEach { recorder.userSaid(round.session, "person", it) }
                    turns += told(arrived.map { ChatTurn("user", it) }, granted()).also { added += it }
                }
                // The hang-up is checked before every call, not only once at the start.
                if (round.hangup.hungUp) return answer("", true)
                // The last round is offered no tools, so that it answers in words.
                val offered = if (at == rounds) emptyList() else tools
                var written = 0
                // What is about to be sent is kept before the call, so a subagent's session holds
                // it even when the call fails.
                keep(turns)
                asked = System.nanoTime()
                val call = client.complete(round.modelId, turns, offered, round.hangup, brief, { progress.reading(it) }, {
                    // The first piece of the answer closes the thought, so the reasoning is shown
                    // before the answer.
                    if (written == 0) {
                        thought()
                        thinking.answering()
                    }
                    written += it.length
                    progress.answered(it, written)
                }) {
                    reasoned.append(it)
                    lastThought = System.nanoTime()
                    round.watch.thinking(it)
                    thinking.thinking(it)
                }
                // Quieting, closing the thought, settling and counting the spend all happen before
                // the outcome is looked at, so failed calls are covered too.
                recorder.quiet(round.session)
                thought()
                thinking.settle()
                spent(call)
                when (call) {
                    is ChatCompletion.Failed -> {
                        // A failure after a hang-up is not recorded as a model error.
                        if (round.hangup.hungUp) return answer("", true)
                        val overflow = ContextOverflow.of(call.reason)
                        window.learn(round.modelId, overflow)
                        // A conversation that outgrew the model's window is asked again in the next round without its oldest turns,
                        // cut to what the provider said fits (halved at each further attempt); the system turn and the person's
                        // latest words stay, and a part kept opens with the person's words, as a compacted one does.
                        if ((overflow.requested != null || overflow.window != null) && at < rounds) {
                            // The budget is measured in characters, and overflows counts the
                            // retries that shrink it.
                            val budget = window.budget(round.modelId, turns.sumOf { it.content.length }, overflow, overflows++)
                            val system = turns.firstOrNull { it.role == "system" }
                            val said = turns.filter { it !== system }
                            val opens = said.indices.filter { said[it].role == "user" }
                            val room = budget - (system?.content?.length ?: 0)
                            // This is the earliest user turn from which the rest fits the room; if
                            // none fits, it is the latest one, so the person's words stay even
                            // over budget. For example, with room 4000 and user turns whose tails
                            // are 9000, 6000 and 3500, the third is chosen. When from is 0 nothing
                            // would be dropped, so the failure is reported instead.
                            val from = opens.firstOrNull { said.drop(it).sumOf { turn -> turn.content.length } <= room } ?: opens.lastOrNull()
                            if (from != null && from > 0) {
                                log.info("Session {} outgrew model {}'s window; its oldest {} turns are left out", round.session, round.modelId, from)
                                val shorter = listOfNotNull(system) + said.drop(from)
                                turns.clear()
                                turns += shorter
                                // A retry uses up one of the turn's rounds.
                                continue
                            }
                        }
                        errors.record(agent.workspaceId, ErrorSource.MODEL, models.model(round.modelId)?.name ?: "${round.modelId}", call.reason, sessionId = round.session)
                        // The finally block still quiets the session when this ends the turn.
                        throw AgentRoundHalted(call.reason)
                    }
                    is ChatCompletion.Answered -> {
                        recorder.agentSaid(round.session, agent.name, call.content)
                        added += ChatTurn("assistant", call.content, reasoning = call.reasoning)
                        keep(turns + added.last())
                        return answer(call.content, false)
                    }
                    is ChatCompletion.CalledTools -> {
                        // What the model wrote before its calls went out piece by piece already.
                        if (call.turn.content.isNotBlank() && written == 0) round.watch.said(call.turn.content)
                        turns += call.turn
                        added += call.turn
                        var waiting = false
                        var finished: String? = null
                        for (asked in call.calls) {
                            // The index the result will take in turns; it pairs each call with its
                            // return for the watch.
                            val place = turns.size
                            round.watch.called(place, asked.name, asked.arguments)
                            val line = recorder.toolCalled(round.session, asked.name, asked.arguments)
                            val inner = ToolRun.unwrap(asked)
                            val (result, failed) = try {
                                when {
                                    // A tool_run wrapped inside tool_run is refused rather than
                                    // unwrapped again.
                                    inner.name == ToolRun.NAME -> ToolRun.refusal(inner) to true
                                    // tool_find and tool_load run only when this turn holds them.
                                    finding.handles(inner.name) && holding.any { it.name == inner.name } ->
                                        finding.run(inner, carrying.findable, round.session, ceilings.loading(round.modelId))
                                    // A call unwrapped from tool_run is checked against every held
                                    // tool; a direct call only against the listed ones.
                                    inner !== asked -> runTool(now, lent, holding, inner)
                                    else -> runTool(now, lent, inList, asked)
                                }
                            } catch (presented: PlanPresented) {
                                // A presented plan is not a failure. The remaining calls still
                                // run, and the turn then ends waiting.
                                waiting = true
                                mapper.writeValueAsString(mapOf("status" to "pending", "asked" to presented.interactionId)) to false
                            }
                            recorder.toolReturned(line, result)
                            if (failed) errors.record(agent.workspaceId, ErrorSource.AGENT, inner.name, result, sessionId = round.session)
                            round.watch.returned(place, result, failed)
                            thinking.returned(place, result, failed)
                            turns += ChatTurn("tool", result, toolCallId = asked.id).also { added += it }
                            // A question put to the person ends the turn only after every call of
                            // this round has returned.
                            if (AwaitingPerson.asked(inner.name, result)) waiting = true
                            // Only a successful finish call gives the answer, and a later one in
                            // the same round replaces an earlier one.
                            if (inner.name == TimerTools.FINISH && !failed) finished = mapper.readTree(inner.arguments).path(TimerTools.ANSWER).asString()
                        }
                        lent?.settle()
                        // The pictures picture_view showed go to the model as a person's pictures do.
                        viewing.shown().takeIf { it.isNotEmpty() }?.let { turns += ChatTurn("user", "The pictures you asked to see.", it) }
                        // Waiting is checked before a finish answer, so a question outranks it.
                        if (waiting) return answer("", true)
                        // An answer given with a wake ends the turn as one in words does.
                        finished?.let { said ->
                            round.watch.answered(said)
                            recorder.agentSaid(round.session, agent.name, said)
                            added += ChatTurn("assistant", said)
                            keep(turns + added.last())
                            return answer(said, false)
                        }
                    }
                }
            }
        } finally {
            recorder.quiet(round.session)
        }
        // Reached only when the rounds run out without an answer in words; the result is halted
        // with empty text.
        return answer("", true)
    }

    /** Runs one call: a lent tool through its shed, else one of the agent's own; the result and whether it failed. */
    private fun runTool(round: Round, lent: ToolShed?, offered: List<ToolSpec>, call: ToolCall): Pair<String, Boolean> {
        // An unoffered name comes back as a failed result rather than an exception, so the model
        // can go on.
        if (offered.none { it.name == call.name })
            return mapper.writeValueAsString(mapOf("error" to "You hold no tool called ${call.name} here")) to true
        val result = try {
            // The lent shed takes precedence over the agent's own tools for the same name.
            if (lent != null && lent.handles(call.name)) lent.run(call) else agentTools.run(round.agent, call, round.session)
        } catch (halt: AgentRoundHalted) {
            throw halt
        } catch (failure: RuntimeException) {
            log.info("Tool {} failed: {}", call.name, failure.message)
            return mapper.writeValueAsString(mapOf("error" to (failure.message ?: failure.toString()))) to true
        }
        // Failure is judged by shape: a result that opens with an "error" key. Such a result is
        // still cut to fit like any other.
        val failed = result.trimStart().startsWith("{\"error\"")
        // An answer longer than its share of the model's window is cut, with a note on how to get the rest.
        return (window.longestResult(round.modelId)?.let { window.fit(result, call, offered, round.session, it) } ?: result) to failed
    }

    /** [turns] with [aside] just before the person's latest words. */
    private fun ahead(turns: List<ChatTurn>, aside: ChatTurn?): List<ChatTurn> {
        // With no user turn, the aside goes first. For example, [user, assistant, user] gets the
        // aside at index 2.
        val at = turns.indexOfLast { it.role == "user" }.coerceAtLeast(0)
        return if (aside == null) turns else turns.take(at) + aside + turns.drop(at)
    }

    /** [turns] with [note] after what is to be answered, as the person's turn. */
    private fun told(turns: List<ChatTurn>, note: String?): List<ChatTurn> {
        val last = turns.lastOrNull()
        return when {
            note == null -> turns
            // The note joins the person's last turn after a blank line, so no second user turn
            // follows it, and blank parts are dropped.
            last?.role == "user" -> turns.dropLast(1) + last.copy(content = listOf(last.content, note).filter { it.isNotBlank() }.joinToString("\n\n"))
            else -> turns + ChatTurn("user", note)
        }
    }

    /** The tools the conversation lends the agent, as it holds them, with the mode's. */
    private fun lentShed(round: Round, viewing: ToolShed): ToolShed? {
        val agent = round.agent
        val asking = object : ToolShed {
            override fun specs() = if (questions.offered(agent, round.session)) listOf(QuestionTools.SPEC) else emptyList()
            override fun handles(name: String) = questions.handles(name)
            override fun run(call: ToolCall) = questions.run(agent, call.arguments, round.session)
        }
        val filing = round.chat?.let { chat ->
            val files = files.getObject()
            object : ToolShed {
                override fun specs() = files.specs(round.voice)
                override fun handles(name: String) = files.handles(name)
                override fun run(call: ToolCall) = files.run(chat, call, round.watch, round.voice)
            }
        }
        val coding = object : ToolShed {
            override fun specs() = listOf(codeRun.spec())
            override fun handles(name: String) = codeRun.handles(name)
            override fun run(call: ToolCall) = codeRun.run(call.arguments, round.session, agent)
        }
        val asks = subagents.getObject().shed(agent, round.session, round.hangup, round.depth)
        // Below the chat's own agent there are no questions, files or widgets: only the session's
        // sheds, code and subagents.
        val lendable = if (round.depth == 0) sheds(asking, filing, sessionSheds.of(agent, round.session), coding, asks, widgetShed(round)) else sheds(sessionSheds.of(agent, round.session), coding, asks)
        // BuiltInTools.lentTo filters only the lendable sheds; the mode's tools, the caller's
        // lends and picture viewing are added as they are.
        return sheds(BuiltInTools.lentTo(agent, lendable), modes.shed(round.mode, agent, round.session), round.lends, viewing)
    }

    /** Keeps in the session what its agent is given now (model, system prompt, tools), where it changed. */
    private fun keepDetails(round: Round, lent: ToolShed?) {
        val snapshot = details.snapshot(round.agent, lent, briefing.of(round.agent), round.session, round.modelId)
        // The session is saved only when the snapshot differs, so an unchanged agent costs no
        // write.
        sessions.findByIdOrNull(round.session)?.takeIf { it.agentDetails != snapshot }?.let {
            it.agentDetails = snapshot
            sessions.save(it)
        }
    }

    /** The chat's widgets, put up by the agent and shown to the person as they change. */
    private fun widgetShed(round: Round): ToolShed? = round.chat?.let { chat ->
        object : ToolShed {
            override fun specs() = widgets.specs()
            override fun handles(name: String) = widgets.handles(name)
            override fun run(call: ToolCall) = widgets.run(chat, call) { round.watch.widgets(it) }
        }
    }

    companion object {
        /** The effort that asks for no reasoning. */
        const val NO_EFFORT = "none"
    }
}
