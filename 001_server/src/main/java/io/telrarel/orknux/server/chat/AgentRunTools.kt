package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.Hangup
import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionInbox
import io.telrarel.orknux.server.llm.SessionPrompt
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Lets an agent ask the agents it may ask (its [Agent.agents]) with `ask_agent`: the asked agent
 * runs a turn of its own in a sub-session below the asker's, and its answer is the tool's result.
 * A subagent woken later by something it set ([resume]) answers into the asker's inbox instead.
 */
@Service
class AgentRunTools(
    private val agents: AgentRepository,
    private val sessions: LlmSessionRepository,
    private val recorder: LlmSessionRecorder,
    private val rounds: ObjectProvider<AgentRounds>,
    private val inbox: SessionInbox,
    val published: ApplicationEventPublisher,
    private val mapper: ObjectMapper,
    private val prompts: SessionPrompt,
    private val window: TurnWindow,
    private val settings: InstallationSettings,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** The subagent turns running in the background, by their session. */
    val running = ConcurrentHashMap<Long, FutureTask<String>>()

    /** How to stop each of them. */
    val hangups = ConcurrentHashMap<Long, Hangup>()

    /** The sessions whose answers are owed to an asker that waits for them. */
    private val owing = ConcurrentHashMap.newKeySet<Long>()

    /** The asking slots taken, by the asker's session. */
    private val gates = ConcurrentHashMap<Long, Int>()

    /** Gives back a slot of the asker [key]. */
    fun letGo(key: Long) {
        // Returning null from computeIfPresent removes the entry, so a count never rests at zero.
        // For example, 1 held, then let go, leaves no key.
        gates.computeIfPresent(key) { _, held -> (held - 1).takeIf { it > 0 } }
    }

    /** Whether an answer of the session [into] is owed, once. */
    fun owed(into: Long): Boolean = owing.remove(into)

    /**
     * The `ask_agent` tool for [agent] in [session], when it may ask any agent; deeper than one level nobody asks on.
     * One turn starts at most [InstallationSettings.agentMaxSubagents] runs with it.
     */
    fun shed(agent: Agent, session: Long?, hangup: Hangup, depth: Int): ToolShed? {
        // There is no tool when the agent has no agents to ask and no models to create from, or no
        // session to open sub-sessions below. There is also none when it already runs as a
        // subagent, which keeps asking one level deep.
        if ((agent.agents.isEmpty() && agent.creatableModelIds.isEmpty()) || session == null || depth > 0) return null
        // There is one counter per shed. It counts before the check, so refused calls count too.
        // With a most of 3, the fourth call and every later one are refused.
        val started = AtomicInteger()
        return object : ToolShed {
            override fun specs() = listOf(SPEC)
            override fun briefing() = "You may ask these agents with $ASK: " +
                askable(agent, session).filter { it.enabled }.joinToString(", ") { it.name + (it.description?.let { d -> " ($d)" } ?: "") } + "."
            override fun handles(name: String) = name == ASK
            // The setting is read on every call, so a change reaches turns already running.
            override fun run(call: ToolCall) = settings.agentMaxSubagents().let { most ->
                if (started.incrementAndGet() > most) refuse("This turn may ask agents $most times, and has") else run(agent, call.arguments, session, hangup, depth)
            }
        }
    }

    /** Asks the agent the arguments name, and waits for its answer; refusals come back as `{"error": ...}`. */
    fun run(agent: Agent, arguments: String, session: Long, hangup: Hangup = Hangup(), depth: Int = 0): String {
        // Blank arguments read as an empty object, so they are refused for the missing message
        // rather than as bad JSON.
        val args = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull() ?: return refuse("The arguments were not a JSON object")
        val name = args.path("agent").asString("").trim()
        // This return leaves run itself, not only the ifEmpty block.
        val message = args.path("message").asString("").trim().ifEmpty { return refuse("Write the message to the agent") }
        // Names match ignoring case. When two askable agents share a name, the first wins, and the
        // agent's own agents come before temporary ones.
        val sub = askable(agent, session).firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: return refuse("You may not ask an agent called \"$name\"; you may ask: " + askable(agent, session).joinToString(", ") { it.name })
        if (!sub.enabled) return refuse("${sub.name} is switched off")
        val modelId = sub.modelId ?: return refuse("${sub.name} has no model to answer with")
        val into = subSession(session, sub)
        // The message is recorded before the history is read, so that reading can include it.
        recorder.userSaid(into, agent.name, message)
        val history = conversationIn(into, sub, modelId)
        // depth + 1 makes the subagent's own shed null, so it cannot ask on. The empty RoundWatch
        // watches none of its rounds.
        val answer = rounds.getObject().run(
            AgentRounds.Round(sub, modelId, into, history, object : RoundWatch {}, hangup, depth = depth + 1),
        )
        return mapper.writeValueAsString(mapOf("agent" to sub.name, "session" to into, "answer" to answer.text))
    }

    /** Runs [agent] in [session] again in the background on the turns [prompt] makes; its answer goes to the asker's inbox. */
    fun resume(session: Long, agent: Agent, modelId: Long, prompt: (Agent) -> List<ChatTurn>) {
        // A session with no parent has no asker to answer, so nothing is started for it.
        val parent = sessions.findByIdOrNull(session)?.parentSessionId ?: return
        val hangup = Hangup()
        val task = FutureTask {
            val answer = rounds.getObject().run(AgentRounds.Round(agent, modelId, session, prompt(agent), object : RoundWatch {}, hangup, depth = 1))
            // A blank answer is not posted to the asker.
            if (answer.text.isNotBlank()) inbox.post(parent, SessionEventKind.ANSWER, "${agent.name} says more on what you asked: ${answer.text}")
            answer.text
        }
        // Both are registered before the thread starts, so stop finds the hangup as soon as resume
        // returns.
        running[session] = task
        hangups[session] = hangup
        Thread.ofVirtual().name("subagent-$session").start {
            task.run()
            // The two-argument remove drops only this task, so a newer resume of the same session
            // registered meanwhile stays.
            running.remove(session, task)
            hangups.remove(session, hangup)
            // FutureTask.run keeps a failure inside the future, and get throws it again here so it
            // is logged.
            runCatching { task.get() }.onFailure { log.info("Subagent {} did not answer: {}", agent.name, it.message) }
        }
    }

    /** The sub-session so far: what its model was sent, while it fits the model's window, else what was said in it, as turns. */
    fun conversationIn(session: Long, sub: Agent, modelId: Long): List<ChatTurn> =
        prompts.history(session, window.budget(modelId, 0, null, 0)) ?: recorder.saidAfter(session, 0)

    /** Stops the turn running in [agent]'s sub-session below [session]; whether one was running. */
    fun stop(agent: Agent, session: Long): Boolean {
        // The sub-session is matched by the agentId that subSession wrote into agentDetails,
        // earliest first. Details that do not parse match nothing.
        val into = sessions.findByParentSessionIdOrderByCreatedAtAscIdAsc(session).firstOrNull { s ->
            s.agentDetails?.let { d -> runCatching { mapper.readTree(d).path("agentId").asString("") }.getOrNull() } == agent.id.toString()
        }?.id
            ?: return false
        // A sub-session with no hangup registered counts as not running.
        hangups[into]?.hangUp() ?: return false
        return true
    }

    /**
     * Stops what the agent named in [arguments] (`{"agent": name}`) is doing for [agent] in [session];
     * answers `{"stopped": [names]}`.
     */
    fun stop(agent: Agent, session: Long, arguments: String): String {
        // Arguments that do not parse are read as an empty name instead of being refused.
        val name = runCatching { mapper.readTree(arguments).path("agent").asString("").trim() }.getOrDefault("")
        // Every askable agent with that name is tried, so each one of them may be stopped.
        val stopped = askable(agent, session).filter { it.name.equals(name, ignoreCase = true) && stop(it, session) }.map { it.name }
        return mapper.writeValueAsString(mapOf("stopped" to stopped))
    }

    /** The agents [agent] may ask in [session]: its own, and the temporary ones it created there. */
    private fun askable(agent: Agent, session: Long): List<Agent> =
        agents.findAllById(agent.agents) + agents.findTemporaryBySession(session).filter { it.createdByAgentId == agent.id }

    /** The sub-session of [sub] below [session], opened on first use with its parent and agent. */
    private fun subSession(session: Long, sub: Agent): Long {
        // This throws IllegalArgumentException when the asking session no longer exists.
        val parent = requireNotNull(sessions.findByIdOrNull(session))
        val id = recorder.open(parent.workspaceId, parent.sessionKey, "agent-${sub.id}")
        val held = requireNotNull(sessions.findByIdOrNull(id))
        // A null parent marks a sub-session opened just now. One asked before keeps the title and
        // details of its first asking.
        if (held.parentSessionId == null) {
            held.parentSessionId = session
            held.title = sub.name
            held.agentDetails = mapper.writeValueAsString(mapOf("agent" to sub.name, "agentId" to sub.id))
            sessions.save(held)
        }
        return id
    }

    /**
     * Refusals are JSON objects, so the model reads them as an ordinary tool result.
     */
    private fun refuse(text: String) = mapper.writeValueAsString(mapOf("error" to text))

    companion object {
        // BuiltInTools lists this name as GRANT_OPTIONAL, so every agent holds it unless it hides
        // it.
        const val ASK = "ask_agent"

        val SPEC = ToolSpec(
            name = ASK,
            description = "Asks another agent and waits for its answer. The agent works on your message with its own " +
                "tools and answers you; the person does not see the exchange, so pass on what matters.",
            parameters = listOf(
                ToolParameterSpec("agent", "The name of the agent to ask.", true),
                ToolParameterSpec("message", "What to ask it, with all it needs to know.", true),
            ),
            summary = "ask another agent and get its answer",
        )
    }
}
