package io.telrarel.orknux.workflow.script

import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.llm.SessionScratchpadService
import io.telrarel.orknux.server.plugin.PluginRateLimits
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.PolyglotException
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.io.IOAccess
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.graalvm.polyglot.proxy.ProxyObject
import org.springframework.beans.factory.DisposableBean
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * Runs functions, tools and `code_run` programs, JavaScript and Python, inside the JVM through
 * GraalVM's polyglot engine. Each call gets a context of its own with no host access, no files, no
 * processes, no threads and no native code; what a script reaches it reaches through the `orknux`
 * object it is handed (its log, the session's store and scratchpads, the caller's tools, plain HTTP). A call that
 * runs past its time is cancelled.
 */
@Component
class ScriptRunner(
    private val store: LlmSessionStore,
    private val pads: SessionScratchpadService,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
) : DisposableBean {

    /** Shared by every context, so parsed sources and language set-up are kept between calls. */
    private val engine: Engine by lazy {
        // This is set inside the initializer, so destroy closes the engine only when some call
        // built it and never builds one just to close it.
        engineStarted = true
        Engine.newBuilder(JS, PYTHON).option("engine.WarnInterpreterOnly", "false").build()
    }
    @Volatile private var engineStarted = false
    /**
     * A single daemon thread serves every call's time limit, and it never holds up the JVM's exit.
     */
    private val watchdog = Executors.newSingleThreadScheduledExecutor { Thread(it, "script-watchdog").apply { isDaemon = true } }
    /**
     * The NORMAL policy follows redirects, except from https to http.
     */
    private val http: HttpClient by lazy { HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build() }

    /** Whether [code] parses as [language]; where it does not, the parser's message, line and column. */
    fun validate(code: String, language: ScriptLanguage): ScriptValidation = sandbox(language, ByteArrayOutputStream()).use { context ->
        try {
            context.parse(source(code, language, "main"))
            ScriptValidation(true)
        } catch (failure: PolyglotException) {
            // Only a parse failure counts as an answer here; any other failure is thrown to the
            // caller.
            if (!failure.isSyntaxError) throw failure
            val at = failure.sourceLocation
            // Only the first line of the parser's message is kept. Line and column are null when
            // the engine gives no location.
            ScriptValidation(false, failure.message?.lineSequence()?.first(), at?.startLine, at?.startColumn)
        }
    }

    /**
     * Runs [code], calling its [entry] with [arguments] (each one JSON, in order) and answering what it
     * returned as JSON. JavaScript may export its entry as the module's default; the [scripts] it
     * imports are bound by their names first. [storeOwner] is the session whose store it reads;
     * [proseByteView] reads a stored file as its text, or base64 for a binary one, rather than as kept.
     * [context] (JSON: the time, the workspace, ...) is what the script reads as `orknux.context`.
     */
    fun call(
        code: String,
        entry: String = "main",
        scripts: List<ScriptModule> = emptyList(),
        workspaceId: Long? = null,
        timeoutMillis: Long,
        storeOwner: Long? = null,
        language: ScriptLanguage,
        toolDoor: ScriptToolDoor? = null,
        webToo: Boolean = false,
        proseByteView: Boolean = false,
        arguments: List<String> = emptyList(),
        context: String? = null,
    ): ScriptResult {
        val started = System.currentTimeMillis()
        val deadline = started + timeoutMillis
        val printed = ByteArrayOutputStream()
        val logged = mutableListOf<String>()
        val sandboxed = sandbox(language, printed)
        val timedOut = AtomicBoolean(false)
        // The watchdog closes the context with cancel from its own thread. The running script then
        // throws a cancelled PolyglotException, which the first catch reports as a timeout.
        val stop = watchdog.schedule({ timedOut.set(true); sandboxed.close(true) }, timeoutMillis, TimeUnit.MILLISECONDS)
        // Printed output comes first and orknux.log lines after it, not interleaved. Trailing
        // blank lines are dropped, and the list is cut to the tuned number of lines.
        fun logs(): List<String> = (printed.toString(Charsets.UTF_8).lines().dropLastWhile { it.isEmpty() } + logged)
            .take(tuning.get(Tunable.SCRIPT_LOG_LINES))
        return try {
            // With webToo the http door is null, so the script may fetch on its own. Tools stay
            // callable through the last argument either way.
            val host = host(logged, storeOwner, proseByteView, toolDoor.takeUnless { webToo }, deadline, toolDoor)
            val json = when (language) {
                ScriptLanguage.JAVASCRIPT -> javascript(sandboxed, code, entry, scripts, host, arguments, context)
                ScriptLanguage.PYTHON -> python(sandboxed, code, entry, host, arguments, context)
            }
            ScriptResult.Returned(json, System.currentTimeMillis() - started, logs())
        } catch (failure: PolyglotException) {
            val ms = System.currentTimeMillis() - started
            when {
                // A 1500 ms limit is reported as "1.5 seconds" and a 2000 ms limit as "2 seconds".
                timedOut.get() || failure.isCancelled ->
                    ScriptResult.Failed("ran past its ${if (timeoutMillis % 1000 == 0L) timeoutMillis / 1000 else timeoutMillis / 1000.0} seconds and was stopped", ms, true, logs())
                failure.isSyntaxError -> ScriptResult.Failed(
                    "does not parse${failure.sourceLocation?.let { " (line ${it.startLine}, column ${it.startColumn})" } ?: ""}: ${failure.message}",
                    ms, false, logs(),
                )
                else -> ScriptResult.Failed("threw: ${failure.message}", ms, false, logs())
            }
        } catch (failure: ScriptFailure) {
            ScriptResult.Failed(failure.message ?: "failed", System.currentTimeMillis() - started, false, logs())
        } catch (failure: RuntimeException) {
            // Bad argument JSON lands here, among other failures. timedOut is read so that a
            // failure after the watchdog fired still counts as a timeout.
            ScriptResult.Failed("could not be run: ${failure.message}", System.currentTimeMillis() - started, timedOut.get(), logs())
        } finally {
            // The timer is cancelled so it cannot fire after the call. The forced close runs
            // either way, and its failure is ignored because the watchdog may have closed the
            // context already.
            stop.cancel(false)
            runCatching { sandboxed.close(true) }
        }
    }

    private fun javascript(context: Context, code: String, entry: String, scripts: List<ScriptModule>, host: ProxyObject, arguments: List<String>, said: String?): String? {
        // The prelude must run before any module so that orknux already exists when module code
        // first runs.
        context.eval(JS, JS_PRELUDE).execute(host, said)
        val bindings = context.getBindings(JS)
        scripts.forEach { imported ->
            val module = context.eval(source(imported.code, ScriptLanguage.JAVASCRIPT, imported.name))
            // Each module is bound as a global under its name, so the main script uses it without
            // an import. A module with no default export is bound whole.
            bindings.putMember(imported.name, module.getMember("default") ?: module)
        }
        val module = context.eval(source(code, ScriptLanguage.JAVASCRIPT, "main"))
        // The named export comes first. A default export stands in only when the entry is main.
        val function = module.getMember(entry)?.takeIf { it.canExecute() }
            ?: module.getMember("default")?.takeIf { it.canExecute() && entry == "main" }
            ?: throw ScriptFailure("exports no function $entry (write `export default function $entry(...)`)")
        // The arguments are parsed and rewritten as one JSON array, so a malformed argument fails
        // here before the script runs.
        val out = context.eval(JS, JS_CALL).execute(function, mapper.writeValueAsString(arguments.map { mapper.readTree(it) }))
        out.getMember("error")?.takeUnless { it.isNull }?.let { throw ScriptFailure("threw: ${it.asString()}") }
        // JS_CALL fills out only when the promise settles. A promise still pending when execute
        // returns leaves out with neither json nor error.
        if (!out.hasMember("json")) throw ScriptFailure("returned a promise that never settled")
        // A returned undefined comes back as null, while a returned null comes back as the text
        // "null".
        return out.getMember("json").takeUnless { it.isNull }?.asString()
    }

    private fun python(context: Context, code: String, entry: String, host: ProxyObject, arguments: List<String>, said: String?): String? {
        context.eval(PYTHON, PYTHON_PRELUDE).execute(host, said)
        // The whole file runs first, and then the entry is looked up among its globals; Python has
        // no default export.
        context.eval(source(code, ScriptLanguage.PYTHON, "main"))
        val function = context.getBindings(PYTHON).getMember(entry)?.takeIf { it.canExecute() }
            ?: throw ScriptFailure("defines no function $entry (write `def $entry(...)`)")
        val json = context.eval(PYTHON, PYTHON_CALL).execute(function, mapper.writeValueAsString(arguments.map { mapper.readTree(it) }))
        // json.dumps always gives text, so a Python None comes back as "null", unlike a JavaScript
        // undefined.
        return json.takeUnless { it.isNull }?.asString()
    }

    /** What the `orknux` object of a script calls on the server's side; each takes and answers text. */
    private fun host(logged: MutableList<String>, storeOwner: Long?, proseByteView: Boolean, door: ScriptToolDoor?, deadline: Long, tools: ScriptToolDoor? = door): ProxyObject =
        ProxyObject.fromMap(
            mapOf(
                "log" to ProxyExecutable { logged.add(it.joinToString(" ") { v -> text(v) }); null },
                "storeGet" to ProxyExecutable { storeOwner?.let { owner -> stored(owner, text(it[0]), proseByteView) } },
                "padText" to ProxyExecutable { storeOwner?.let { owner -> pads.find(owner, text(it[0]))?.content } },
                "padWrite" to ProxyExecutable { storeOwner?.let { owner -> padWritten(owner, text(it[0]), text(it[1])) } },
                "padList" to ProxyExecutable {
                    // Each pad is listed by name, description and length, never its content. With
                    // no session the list is empty, not null.
                    mapper.writeValueAsString(storeOwner?.let { owner -> pads.list(owner).map { pad -> mapOf("name" to pad.name, "description" to pad.description, "characters" to pad.content.length) } }.orEmpty())
                },
                "tool" to ProxyExecutable {
                    // With no tool door, a tool call answers an error object as JSON rather than
                    // throwing, so the script can read it.
                    tools?.call(text(it[0]), text(it[1])) ?: mapper.writeValueAsString(mapOf("error" to "This script can call no tools."))
                },
                // A program run with its caller's tools reaches the web through them, not on its own.
                "http" to ProxyExecutable {
                    // door is null only when webToo was set; the request then goes out, bounded by
                    // the call's deadline.
                    if (door != null) mapper.writeValueAsString(mapOf("error" to "This program makes no web requests of its own: call a tool for that."))
                    else fetch(text(it[0]), text(it[1]), it.getOrNull(2)?.takeUnless { v -> v.isNull }?.let(::text), deadline)
                },
            ),
        )

    /** Writes [content] as the scratchpad [name] of [owner]: the whole of it where there is one, else a new one. */
    private fun padWritten(owner: Long, name: String, content: String): String? {
        if (pads.find(owner, name) == null) pads.append(owner, name, content) else pads.replace(owner, name, null, content)
        return null
    }

    private fun stored(owner: Long, key: String, proseByteView: Boolean): String? {
        // With proseByteView, a held file is read by its kind. A key with no content falls through
        // to the stored value as kept.
        if (proseByteView) store.content(owner, key)?.let { held ->
            val bytes = held.bytes()
            // An unknown kind counts as text and is decoded as UTF-8.
            return if (held.kind?.binary == true) Base64.getEncoder().encodeToString(bytes) else String(bytes, Charsets.UTF_8)
        }
        return store.get(owner, key)
    }

    /** One HTTP request, bounded by what is left of the script's time; answers `{status, body}` or `{error}` as JSON. */
    private fun fetch(method: String, url: String, body: String?, deadline: Long): String = mapper.writeValueAsString(
        try {
            // The timeout is at least 1 ms, because the request builder refuses a zero or negative
            // one. A script already past its deadline still sends a request that times out almost
            // at once.
            val left = Duration.ofMillis((deadline - System.currentTimeMillis()).coerceAtLeast(1))
            val request = HttpRequest.newBuilder(URI.create(url)).timeout(left)
                .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
                .apply { if (body != null) header("Content-Type", "application/json") }
                .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            // An answer that says stop is noted for a caller that waits rate limits out.
            PluginRateLimits.noticed(request.uri().host.orEmpty(), response.statusCode(), response.headers())
            mapOf("status" to response.statusCode(), "body" to response.body())
        } catch (failure: Exception) {
            // Every failure, including a bad URL or method, answers an error object instead of
            // throwing into the script.
            mapOf("error" to (failure.message ?: failure.javaClass.simpleName))
        },
    )

    /**
     * A string is used as it is; any other value, such as a number or object, is used as the
     * engine prints it.
     */
    private fun text(value: Value): String = if (value.isString) value.asString() else value.toString()

    /**
     * The script's output and errors both go to printed, the buffer logs() reads. The shared
     * engine keeps parsed sources across contexts.
     */
    private fun sandbox(language: ScriptLanguage, printed: ByteArrayOutputStream): Context =
        Context.newBuilder(if (language == ScriptLanguage.PYTHON) PYTHON else JS)
            .engine(engine)
            // A module evaluated answers its exports, so its default export can be called.
            .options(if (language == ScriptLanguage.JAVASCRIPT) mapOf("js.esm-eval-returns-exports" to "true") else emptyMap())
            .allowHostAccess(HostAccess.NONE)
            .allowIO(IOAccess.NONE)
            .allowCreateThread(false)
            .allowCreateProcess(false)
            .allowNativeAccess(false)
            .out(printed)
            .err(printed)
            .build()

    private fun source(code: String, language: ScriptLanguage, name: String): Source = when (language) {
        // The .mjs name and the module MIME type make the source an ES module, so its exports can
        // be read.
        ScriptLanguage.JAVASCRIPT -> Source.newBuilder(JS, code, "$name.mjs").mimeType("application/javascript+module").build()
        ScriptLanguage.PYTHON -> Source.newBuilder(PYTHON, code, "$name.py").build()
    }

    override fun destroy() {
        watchdog.shutdownNow()
        // The engine is closed with cancel so any context still running is stopped. It is closed
        // only if it was built.
        if (engineStarted) engine.close(true)
    }

    /** A script that ran but cannot be answered for: no entry, a promise never settled, a throw inside a promise. */
    private class ScriptFailure(message: String) : RuntimeException(message)

    private companion object {
        const val JS = "js"
        const val PYTHON = "python"

        /** Builds the global `orknux` from the host's functions. */
        val JS_PRELUDE = """
            (host, context) => {
              const answer = (text) => { try { return JSON.parse(text) } catch (e) { return text } };
              const json = (value) => typeof value === 'string' ? value : JSON.stringify(value ?? {});
              globalThis.orknux = {
                context: context == null ? null : JSON.parse(context),
                log: { info: (...said) => host.log(...said.map(String)) },
                session: { store: { get: (key) => host.storeGet(String(key)) ?? null } },
                scratchpad: {
                  text: (name) => host.padText(String(name)) ?? null,
                  write: (name, text) => { host.padWrite(String(name), String(text)) },
                  list: () => JSON.parse(host.padList()),
                },
                tools: { call: (name, args) => answer(host.tool(String(name), json(args))) },
                http: {
                  get: (url) => JSON.parse(host.http('GET', String(url), null)),
                  post: (url, body) => JSON.parse(host.http('POST', String(url), json(body))),
                },
              };
            }
        """.trimIndent()

        /** Calls the entry with the JSON arguments and keeps what it returned (or what its promise settled to) as JSON. */
        val JS_CALL = """
            (f, args) => {
              const out = {};
              Promise.resolve(f(...JSON.parse(args))).then(
                (v) => { out.json = v === undefined ? null : JSON.stringify(v) },
                (e) => { out.error = e && e.message ? e.message : String(e) });
              return out;
            }
        """.trimIndent()

        /**
         * orknux is bound both as a global and in builtins, so code outside the main module's
         * globals also finds it. padText answers a str or None; storeGet answers whatever the host
         * gives.
         */
        val PYTHON_PRELUDE = """
            def __orknux_build(host, context):
                import json, types
                def answer(text):
                    try:
                        return json.loads(text)
                    except Exception:
                        return text
                def as_json(value):
                    return value if isinstance(value, str) else json.dumps(value if value is not None else {})
                o = types.SimpleNamespace()
                o.context = json.loads(context) if context is not None else None
                o.log = types.SimpleNamespace(info=lambda *said: host.log(*[str(s) for s in said]))
                o.session = types.SimpleNamespace(store=types.SimpleNamespace(get=lambda key: host.storeGet(str(key))))
                o.scratchpad = types.SimpleNamespace(
                    text=lambda name: (lambda held: None if held is None else str(held))(host.padText(str(name))),
                    write=lambda name, text: host.padWrite(str(name), str(text)),
                    list=lambda: json.loads(host.padList()))
                o.tools = types.SimpleNamespace(call=lambda name, args=None: answer(host.tool(str(name), as_json(args))))
                o.http = types.SimpleNamespace(
                    get=lambda url: json.loads(host.http('GET', str(url), None)),
                    post=lambda url, body=None: json.loads(host.http('POST', str(url), as_json(body))))
                globals()['orknux'] = o
                import builtins
                builtins.orknux = o
            __orknux_build
        """.trimIndent()

        /**
         * The arguments arrive as one JSON array and are spread as positional arguments. A result
         * that json cannot dump raises, and the call reports it as a throw.
         */
        val PYTHON_CALL = """
            def __orknux_call(f, args):
                import json
                return json.dumps(f(*json.loads(args)))
            __orknux_call
        """.trimIndent()
    }
}
