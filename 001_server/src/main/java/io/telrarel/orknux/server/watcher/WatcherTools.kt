package io.telrarel.orknux.server.watcher

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.chat.ToolShed
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The agent tools that hand a wait to the server: a watcher calls one of the agent's tools again
 * and again and wakes it when the result matches, so the agent need not poll by itself.
 */
@Service
class WatcherTools(
    private val service: WatcherService,
    private val settings: WatcherSettings,
    private val mapper: ObjectMapper,
) {
    /** A shed for one agent over one session, or nothing when there is no session. */
    fun shed(agent: Agent, session: Long?): ToolShed? = session?.let { Shed(agent, it) }

    private inner class Shed(private val agent: Agent, private val session: Long) : ToolShed {
        override fun specs(): List<ToolSpec> {
            val most = settings.maxPerAgent()
            // With a limit of zero the agent is offered none of the three tools. handles() checks
            // the same limit, so a call by name is not taken either.
            if (most <= 0) return emptyList()
            val floor = settings.minIntervalSeconds()
            val longest = settings.maxSeconds()
            // The limits are read on each call, so the texts quote the values in effect when the
            // specs are drawn.
            return listOf(
                ToolSpec(
                    SET,
                    "Sets a watcher: the server calls one of your tools for you again and again - at first every " +
                        "interval_seconds, then less often - until a condition holds on its result, and then tells " +
                        "you, with your note: between two steps if you are working, or by starting you again if you " +
                        "have finished. Use it to wait for something a tool can see - a build finishing, a status " +
                        "changing - instead of calling the tool yourself. The condition is a JSONPath that must find " +
                        "something (kind JSONPATH, e.g. $.jobs[?(@.status == 'done')]) or a regular expression that " +
                        "must match (kind REGEX), held against the part of the result tool_result_path picks. It gives " +
                        "up after timeout_seconds (at most $longest) and tells you so. You may have $most running.",
                    parameters = listOf(
                        ToolParameterSpec(TOOL, "The tool to call, by its full name, one of your own.", required = true),
                        ToolParameterSpec(ARGUMENTS, "The tool's arguments, as a JSON object.", schema = mapOf("type" to "object")),
                        ToolParameterSpec(CONDITION, "What to wait for: a JSONPath or a regular expression.", required = true),
                        ToolParameterSpec(KIND, "JSONPATH or REGEX; JSONPATH by default.", schema = mapOf("type" to "string", "enum" to listOf("JSONPATH", "REGEX"))),
                        ToolParameterSpec(PATH, "A JSONPath picking the part of the result to hold the condition against; the whole by default."),
                        ToolParameterSpec(INTERVAL, "Seconds before the first call and at least between two, at least $floor.", required = true, schema = mapOf("type" to "integer")),
                        ToolParameterSpec(TIMEOUT, "Seconds after which it gives up, at most $longest.", required = true, schema = mapOf("type" to "integer")),
                        ToolParameterSpec(NOTE, "What to remind yourself of when it wakes you."),
                        ToolParameterSpec(DESCRIPTION, "What it waits for, in a few words, for the person."),
                        ToolParameterSpec(AGENT_CHECK, "To be told every so many seconds that it is still waiting, with the last result.", schema = mapOf("type" to "integer")),
                    ),
                    summary = "wait for a tool's result to match, without polling",
                ),
                ToolSpec(
                    LIST,
                    "Lists your running watchers: each one's id, tool, condition, how many checks it made, its last " +
                        "result and when it calls next.",
                    summary = "list your running watchers",
                    readOnly = true,
                ),
                ToolSpec(
                    CANCEL,
                    "Stops one of your watchers, by the id watcher_set or watcher_list gave.",
                    parameters = listOf(ToolParameterSpec(ID, "The watcher's id.", required = true, schema = mapOf("type" to "integer"))),
                    summary = "stop one of your watchers",
                ),
            )
        }

        override fun handles(name: String): Boolean = name in NAMES && settings.maxPerAgent() > 0

        override fun run(call: ToolCall): String {
            // Blank or unparsable arguments count as an empty object. Each missing field then
            // comes back as a WatcherRefused message the agent can act on.
            val asked = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull() ?: mapper.createObjectNode()
            return try {
                when (call.name) {
                    SET -> {
                        // The kind is matched after uppercasing, so "regex" works. No kind means
                        // JSONPATH, and an unknown kind is refused.
                        val kind = text(asked, KIND)?.uppercase()?.let { name ->
                            WatcherConditionKind.entries.firstOrNull { it.name == name } ?: throw WatcherRefused("kind must be JSONPATH or REGEX.")
                        } ?: WatcherConditionKind.JSONPATH
                        // The tool's arguments may come as a JSON string, kept as it is, or as an
                        // object, written out as text. Anything else, absent included, becomes
                        // "{}".
                        val arguments = asked.path(ARGUMENTS).let { if (it.isString) it.asString() else if (it.isObject) mapper.writeValueAsString(it) else "{}" }
                        val watcher = service.create(
                            agent,
                            session,
                            WatcherRequest(
                                tool = text(asked, TOOL) ?: throw WatcherRefused("Say in tool which of your tools to call."),
                                arguments = arguments,
                                kind = kind,
                                condition = text(asked, CONDITION) ?: throw WatcherRefused("Say in condition what to wait for."),
                                toolResultPath = text(asked, PATH) ?: WatcherService.ROOT,
                                intervalSeconds = number(asked, INTERVAL) ?: throw WatcherRefused("interval_seconds must be a whole number of seconds."),
                                timeoutSeconds = number(asked, TIMEOUT) ?: throw WatcherRefused("timeout_seconds must be a whole number of seconds."),
                                note = text(asked, NOTE),
                                agentCheckIntervalSeconds = number(asked, AGENT_CHECK),
                                description = text(asked, DESCRIPTION),
                            ),
                        )
                        // A linked map keeps the keys in this order in the answer.
                        answer(linkedMapOf("set" to true, "id" to watcher.id, "firstCheckAt" to watcher.nextCheckAt?.toString(), "endsAt" to watcher.endsAt.toString(),
                            "note" to "Carry on, or finish your turn; you will be told when the condition holds. watcher_cancel ${watcher.id} stops it."))
                    }
                    CANCEL -> {
                        // The id is read as an Int and widened to Long.
                        val id = number(asked, ID)?.toLong() ?: throw WatcherRefused("id must be the number watcher_set or watcher_list answered.")
                        answer(linkedMapOf("stopped" to true, "id" to service.cancel(agent, session, id).id))
                    }
                    else -> answer(linkedMapOf("watchers" to service.runningFor(agent, session).map { w ->
                        linkedMapOf("id" to w.id, "tool" to w.tool, "kind" to w.kind.name, "condition" to w.condition, "checks" to w.checks,
                            "lastResult" to w.lastResult, "nextCheckAt" to w.nextCheckAt?.toString(), "endsAt" to w.endsAt.toString(), "thisConversation" to (w.sessionId == session))
                    }))
                }
            } catch (refused: WatcherRefused) {
                mapper.writeValueAsString(mapOf("error" to refused.message))
            }
        }
    }

    /**
     * A scalar field reads as its trimmed text. A missing, null, blank, object or array field
     * reads as null.
     */
    private fun text(node: JsonNode, field: String): String? = node.path(field).takeIf { it.isValueNode && !it.isNull }?.asString()?.trim()?.ifEmpty { null }

    /**
     * Takes a JSON integer or a string holding one, so 30 and " 30 " both give 30. A fraction, a
     * number beyond Int or any other value gives null, which the callers refuse or treat as unset.
     */
    private fun number(node: JsonNode, field: String): Int? = node.path(field).let { when {
        it.isIntegralNumber && it.canConvertToInt() -> it.asInt()
        it.isString -> it.asString().trim().toIntOrNull()
        else -> null
    } }

    private fun answer(said: Map<String, Any?>): String = mapper.writeValueAsString(said)

    companion object {
        const val SET = "watcher_set"
        const val LIST = "watcher_list"
        const val CANCEL = "watcher_cancel"
        val NAMES = setOf(SET, LIST, CANCEL)

        const val TOOL = "tool"
        const val ARGUMENTS = "arguments"
        const val CONDITION = "condition"
        const val KIND = "kind"
        const val PATH = "tool_result_path"
        const val INTERVAL = "interval_seconds"
        const val TIMEOUT = "timeout_seconds"
        const val NOTE = "note"
        const val DESCRIPTION = "description"
        const val AGENT_CHECK = "agent_check_interval_seconds"
        const val ID = "id"
    }
}
