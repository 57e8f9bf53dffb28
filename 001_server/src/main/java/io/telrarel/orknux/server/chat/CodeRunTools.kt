/*
 * Exposes the code_run tool to the model. spec() describes it, with limits read from tuning, and
 * handles() matches its name. run() turns the JSON arguments into a program for the ScriptRunner
 * and answers with a JSON object. When an agent is given, run() builds a tool door for that one
 * run. The door forwards allowed calls to AgentTools and counts each by name in a map that run()
 * then copies into its answer. Every refusal made through refusal(), whether in run() or in the
 * door, has the same single-key error shape.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.ScriptLanguage
import io.telrarel.orknux.workflow.script.ScriptResult
import io.telrarel.orknux.workflow.script.ScriptRunner
import io.telrarel.orknux.workflow.script.ScriptToolDoor

import java.util.LinkedHashMap
import java.util.Locale

import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Service

import tools.jackson.databind.ObjectMapper

// The `code_run` tool: runs a short program that reads and writes the session's scratchpads and
// store keys and may call the agent's own tools, so bulk data never has to pass through the model.
// A program may not call the tools that ask somebody else, and the number of tool calls one run may
// make is limited.
@Service
class CodeRunTools(
    private val runner: ScriptRunner,
    private val agentTools: ObjectProvider<AgentTools>,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
) {
    fun spec(): ToolSpec {
        // The limits are read from tuning each time spec() is built, so the description matches
        // the values the run and the door will read.
        val seconds = tuning.get(Tunable.CODE_RUN_SECONDS)
        val calls = tuning.get(Tunable.CODE_RUN_TOOL_CALLS)
        // A limit of zero or below is described as no calls at all; the door agrees, because its
        // first call already finds made >= limit.
        val cap =
            if (calls > 0) "and at most $calls calls of your tools - more ids per call rather than more calls. "
            else "and no calls of your tools at all on this server: orknux.tools.call is refused. "
        return ToolSpec(
            name = RUN,
            description =
                "Runs a short program you write - Python unless you say JavaScript - and answers with " +
                    "what it returned and printed. Use it to transform, filter, join, count or check data: " +
                    "a CSV, a JSON list, lines of text - anything that would otherwise take a call per row. " +
                    "It reads and writes your scratchpads and session keys directly, so the data never " +
                    "passes through you: orknux.scratchpad.text(name) is a pad's whole text, " +
                    "orknux.scratchpad.write(name, text) creates or replaces one, orknux.scratchpad.list() " +
                    "lists them, and orknux.session.store.get(key) is what a key holds (an attached CSV's " +
                    "text; base64 for a binary file). orknux.tools.call(name, arguments) calls any of your " +
                    "own tools - an MCP query, a lookup - and answers what it answered, so a program can " +
                    "query a hundred ids at a time in a loop and join the answers itself, in one call of " +
                    "this. Python either defines main() and returns the answer, or is a plain script " +
                    "that sets result to it; it has its standard library - csv, json, re, io, datetime, " +
                    "collections, statistics. JavaScript exports a default function. Return something " +
                    "small - a count, a summary, a few rows - and write anything long into a pad. It " +
                    "runs in a sandbox: no files, no processes, no packages to install. Limits for one " +
                    "run: $seconds seconds, ${cap}" +
                    "It cannot ask another agent or a person, and it makes no web requests and sends " +
                    "no Slack messages of its own: call a tool of yours for that.",
            parameters = listOf(
                ToolParameterSpec(
                    CODE,
                    "The program. Python: def main(): ... that returns the answer, or a script that " +
                        "sets result. JavaScript: export default function main() { ... }. Example: " +
                        "import csv, io\\ndef main():\\n    rows = list(csv.DictReader(" +
                        "io.StringIO(orknux.scratchpad.text('orders.csv'))))\\n    return len(rows)",
                    required = true,
                ),
                ToolParameterSpec(
                    LANGUAGE,
                    "\"python\" (the default) or \"javascript\".",
                    required = false,
                ),
            ),
            strict = false,
        )
    }

    /**
     * The match is exact and case-sensitive, so only the name "code_run" is handled.
     */
    fun handles(name: String) = name == RUN

    fun run(arguments: String, session: Long, agent: Agent? = null): String {
        // Unparseable arguments are answered as a JSON error string rather than thrown, so the
        // caller always gets text back.
        val args = runCatching { mapper.readTree(arguments) }.getOrNull()
            ?: return refusal("That is not valid JSON.")
        // The code must be a non-blank JSON string; a missing field, a number or whitespace-only
        // text all get the same refusal.
        val code = args.path(CODE).takeIf { it.isTextual }?.stringValue()?.takeIf { it.isNotBlank() }
            ?: return refusal("Give the program as code.")
        // A missing or non-string language never reaches the when as text, so it falls to null and
        // means Python; "  PY " trims and lowercases to "py" and is Python too.
        val language = when (args.path(LANGUAGE).takeIf { it.isTextual }?.stringValue()?.trim()
            ?.lowercase(Locale.ROOT)) {
            // The empty string arises when the language was given as whitespace only.
            null, "", "python", "py" -> ScriptLanguage.PYTHON
            "javascript", "js", "typescript", "ts" -> ScriptLanguage.JAVASCRIPT
            else -> return refusal("language is \"python\" or \"javascript\".")
        }
        // A Python program writes `result = ...`, or defines main(); either comes back the same way.
        val source =
            if (language == ScriptLanguage.PYTHON && !PYTHON_MAIN.containsMatchIn(code)) "$code$SCRIPT_MAIN" else code

        // The door fills this map while the program runs, and it is read after runner.call
        // returns. Its insertion order means tool names appear in the answer in the order they
        // were first called.
        val outerToolCalls = LinkedHashMap<String, Int>()
        // The storeOwner is the session, which ties the program's scratchpads and keys to it. The
        // timeout is seconds times 1000L, so 30 seconds becomes 30000 ms as a Long. Without an
        // agent there is no door.
        val outcome = runner.call(
            code = source,
            entry = "main",
            scripts = emptyList(),
            timeoutMillis = tuning.get(Tunable.CODE_RUN_SECONDS) * 1000L,
            storeOwner = session,
            language = language,
            toolDoor = agent?.let { door(it, session, outerToolCalls) },
            proseByteView = true,
        )
        val payload = when (outcome) {
            is ScriptResult.Returned -> buildMap<String, Any?> {
                // The returned JSON text is parsed so it nests as real JSON, so "42" comes back as
                // 42. Text that will not parse is kept as a string, and a null json gives
                // "returned": null.
                put("returned", outcome.json?.let { j -> runCatching { mapper.readTree(j) }.getOrNull() ?: j })
                if (outcome.logs.isNotEmpty()) put("printed", outcome.logs)
                if (outerToolCalls.isNotEmpty()) put("toolCalls", outerToolCalls)
                // Only a successful run reports its duration.
                put("ms", outcome.durationMillis)
            }
            is ScriptResult.Failed -> buildMap<String, Any?> {
                put("error", outcome.reason)
                if (outerToolCalls.isNotEmpty()) put("toolCalls", outerToolCalls)
            }.let { base ->
                buildMap<String, Any?> {
                    // A failed run answers with the reason, plus anything printed and the tool
                    // calls made before it failed, but no duration.
                    put("error", outcome.reason)
                    if (outcome.logs.isNotEmpty()) put("printed", outcome.logs)
                    if (outerToolCalls.isNotEmpty()) put("toolCalls", outerToolCalls)
                }
            }
        }
        return mapper.writeValueAsString(payload)
    }

    // What a program may call: any of the agent's tools except the ones that ask somebody else and
    // this tool itself, up to a limited number of calls per run. Each call is counted by name.
    private fun door(agent: Agent, session: Long, called: MutableMap<String, Int>): ScriptToolDoor {
        // The limit is read once, when the door is made, so one run keeps the same limit
        // throughout.
        val limit = tuning.get(Tunable.CODE_RUN_TOOL_CALLS)
        // This counter is captured by the lambda and is fresh for every door, so the limit applies
        // per run and not per session.
        var made = 0
        return ScriptToolDoor { name, tArguments ->
            when {
                // Blocked names are checked first, so asking for one uses none of the budget.
                name in NOT_FROM_A_PROGRAM ->
                    refusal("$name cannot be called from a program; call it yourself.")
                // With a limit of 3, calls one to three go through as code-run-1 to code-run-3 and
                // the fourth is refused. Refused calls are not counted.
                made >= limit ->
                    refusal("This program has called $limit tools, which is as many as one run may.")
                else -> {
                    made += 1
                    called.merge(name, 1, Int::plus)
                    // The AgentTools bean is fetched from the provider at call time rather than
                    // held from construction. Its answer string goes back to the program
                    // unchanged.
                    agentTools.`object`.run(agent, ToolCall("code-run-$made", name, tArguments), session)
                }
            }
        }
    }

    /**
     * The same {"error": ...} shape answers the model in run() and the program inside the door.
     */
    private fun refusal(error: String) = mapper.writeValueAsString(mapOf("error" to error))

    companion object {
        // RUN also sits in NOT_FROM_A_PROGRAM, so a program cannot start another code_run.
        const val RUN = "code_run"
        const val CODE = "code"
        const val LANGUAGE = "language"

        // The questions: answered by asking somebody, spoken to by the conversation. A run may not send them.
        private val NOT_FROM_A_PROGRAM = setOf(
            "ask_agent", "agent_wait", "agent_asks", "agent_list", "agent_stop", "ask_person", RUN,
        )

        // A line starting with `def main(` (whitespace allowed around `main`) marks a program that
        // defines its own entry point.
        private val PYTHON_MAIN = Regex("""(?m)^def\s+main\s*\(""")
        // The appended main returns the script's global result, or None when the script never set
        // it.
        private const val SCRIPT_MAIN = "\n\ndef main():\n    return globals().get('result')\n"
    }
}
