package io.telrarel.orknux.orkbox

import io.telrarel.orknux.orkbox.model.CreateSessionRequest
import io.telrarel.orknux.orkbox.model.ExecuteRequest
import io.telrarel.orknux.orkbox.model.PublishedPort
import io.telrarel.orknux.orkbox.model.UpdateSessionRequest
import io.telrarel.orknux.orkbox.runtime.Runtime
import io.telrarel.orknux.orkbox.runtime.SandboxSpec
import io.telrarel.orknux.orkbox.runtime.Signal
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The sessions of a box: opened on one of its [runtimes], limited in number, stopped when their
 * time to live runs out or they sit idle, and the commands and ports within them.
 */
class Sessions internal constructor(val config: Config, val runtimes: Map<String, Runtime>) {

    private val held = ConcurrentHashMap<String, Session>()

    /** Sessions ordered by when they were opened, optionally only those of [status], after [cursor] and with [labels]. */
    fun list(status: String?, cursor: String?, labels: Map<String, String>): List<Session> =
        held.values.sortedWith(compareBy({ it.createdAt }, { it.id }))
            .filter { status == null || it.status == status }
            .filter { session -> labels.all { (k, v) -> session.labels[k] == v } }
            .let { all -> cursor?.let { c -> all.dropWhile { it.id != c }.drop(1) } ?: all }

    fun get(id: String): Session =
        held[id] ?: throw ApiException.notFound("session_not_found", "There is no session $id")

    suspend fun create(request: CreateSessionRequest): Session {
        val name = request.runtime ?: config.runtime
        val runtime = runtimes[name]
            ?: throw ApiException.badRequest("runtime_unknown", "There is no runtime $name; there are ${runtimes.keys}")
        runtime.unavailableReason()?.let { throw ApiException(503, "runtime_unavailable", "Runtime unavailable", it) }
        // Zero or less becomes 1 second, and anything over maxTtl becomes maxTtl.
        val ttl = (request.ttlSeconds ?: config.defaultTtl).coerceIn(1, config.maxTtl)
        val session = Session(
            id = UUID.randomUUID().toString(),
            runtime = name,
            image = request.image,
            labels = request.labels,
            network = request.network ?: "host",
            ttlSeconds = ttl,
            idleTimeoutSeconds = (request.idleTimeoutSeconds ?: config.idle).coerceAtLeast(0),
        )
        // The count and the insert share one lock, so two creates cannot both pass the limit. The
        // session is held while still creating, so it counts while its sandbox is made.
        synchronized(this) {
            if (held.values.count { it.open } >= config.maxSessions) {
                throw ApiException(429, "too_many_sessions", "Too many sessions", "This box holds at most ${config.maxSessions} sessions")
            }
            held[session.id] = session
        }
        try {
            val sandbox = runtime.create(SandboxSpec(session.id, request.image, request.env, session.network, request.labels))
            session.sandbox = sandbox
            request.source?.git?.let { git ->
                val argv = listOf("git", "clone") + (git.depth?.let { listOf("--depth", it.toString()) } ?: emptyList()) +
                    (git.ref?.let { listOf("--branch", it) } ?: emptyList()) + listOf(git.url, ".")
                // Closing stdin means git never waits for input.
                val clone = sandbox.start(argv, sandbox.workspace, emptyMap()).apply { outputStream.close() }
                var said = ""
                // Both streams are drained, so a full pipe cannot stall the clone before waitFor
                // returns. Standard output is thrown away.
                val errors = thread(isDaemon = true) { said = String(clone.errorStream.readAllBytes()) }
                thread(isDaemon = true) { clone.inputStream.readAllBytes() }
                if (!clone.waitFor(10, TimeUnit.MINUTES)) {
                    clone.destroyForcibly()
                    throw IllegalStateException("git clone failed: timed out")
                }
                // Joined so that said holds all of stderr before it is read.
                errors.join()
                if (clone.exitValue() != 0) throw IllegalStateException("git clone failed: ${said.trim()}")
            }
            // A stop that ran while the sandbox was being made leaves the session not open. The
            // new sandbox is then destroyed instead of being marked ready; stop takes the same
            // lock.
            val ready = synchronized(session) { session.open.also { if (it) session.status = "ready" } }
            if (!ready) runCatching { sandbox.destroy() }
        } catch (failed: Exception) {
            session.status = "failed"
            // An ApiException's detail comes first, then the message, then the class name.
            session.failure = (failed as? ApiException)?.detail ?: failed.message ?: failed.javaClass.simpleName
            runCatching { session.sandbox?.destroy() }
        }
        // Recorded whether creation succeeded or failed.
        session.events.add("session.created", buildJsonObject {
            put("status", session.status)
            put("runtime", name)
            session.sandbox?.let { put("workdir", it.workdir) }
            session.failure?.let { put("failure", it) }
        })
        return session
    }

    fun update(session: Session, request: UpdateSessionRequest): Session {
        if (!session.open) throw ApiException.conflict("session_not_ready", "Session ${session.id} is ${session.status}")
        request.ttlSeconds?.let { ttl ->
            // A new time to live counts from now, and never past the box's most.
            val lived = java.time.Duration.between(session.createdAt, OffsetDateTime.now()).seconds
            // A session 100 s old given ttl 60 gets ttlSeconds 160, so it expires 60 s from now,
            // capped at maxTtl from its creation.
            session.ttlSeconds = (lived + ttl.coerceAtLeast(1)).coerceAtMost(config.maxTtl)
        }
        request.idleTimeoutSeconds?.let { session.idleTimeoutSeconds = it.coerceAtLeast(0) }
        session.touch()
        session.events.add("session.updated", buildJsonObject {
            put("expiresAt", session.expiresAt.toString())
            put("idleTimeoutSeconds", session.idleTimeoutSeconds)
        })
        return session
    }

    /** Ends [session]: its commands are killed, its ports taken back and its sandbox removed. */
    suspend fun stop(session: Session, reason: String) {
        synchronized(session) {
            // Only the first stop gets past here.
            if (!session.open) return
            session.status = "stopped"
        }
        session.executions.values.forEach { it.kill() }
        session.forwards.clear()
        runCatching { session.sandbox?.destroy() }
        session.events.add("session.stopped", buildJsonObject { put("reason", reason) })
        // Stopped sessions are kept to be asked about, the newest 200 of them.
        held.values.filter { !it.open }.sortedByDescending { it.createdAt }.drop(KEPT_STOPPED).forEach { held.remove(it.id) }
    }

    fun execute(session: Session, request: ExecuteRequest): Execution {
        val sandbox = session.ready()
        val argv = when {
            // Exactly one of command and argv must be given, and argv must not be empty.
            request.command != null && request.argv == null -> listOf(SHELL, "-c", request.command)
            request.argv != null && request.command == null && request.argv.isNotEmpty() -> request.argv
            else -> throw ApiException.badRequest("invalid_command", "Give either command or argv")
        }
        val cwd = Paths.inside(sandbox.workspace, request.cwd)
        if (!java.nio.file.Files.isDirectory(cwd)) throw ApiException.badRequest("invalid_cwd", "${request.cwd} is not a directory of the workspace")
        val process = try {
            sandbox.start(argv, cwd, request.env)
        } catch (failed: java.io.IOException) {
            throw ApiException.badRequest("exec_failed", failed.message ?: "The command could not be started")
        }
        // The first 12 characters of a UUID.
        val id = UUID.randomUUID().toString().substring(0, 12)
        session.events.add("execution.started", buildJsonObject {
            put("executionId", id)
            request.command?.let { put("command", it) }
            request.argv?.let { argvOf -> putJsonArray("argv") { argvOf.forEach { add(JsonPrimitive(it)) } } }
            put("cwd", Paths.relative(sandbox.workspace, cwd))
        })
        val execution = Execution(id, Paths.relative(sandbox.workspace, cwd), process, session.events, request.timeoutSeconds)
        session.executions[id] = execution
        session.touch()
        when {
            // Given stdin is written and closed unless interactive. A command that is not
            // interactive and has no stdin sees end of input at once. A failed write still returns
            // the execution.
            request.stdin != null -> runCatching { execution.write(request.stdin.toByteArray(), close = !request.interactive) }
            !request.interactive -> runCatching { process.outputStream.close() }
        }
        return execution
    }

    fun await(session: Session, execution: Execution, seconds: Long) {
        execution.await(seconds)
        session.touch()
    }

    fun writeStdin(session: Session, execution: Execution, bytes: ByteArray, close: Boolean) {
        execution.write(bytes, close)
        session.touch()
    }

    fun signal(session: Session, execution: Execution, signal: Signal) {
        execution.signal(signal)
        session.touch()
    }

    /**
     * Publishes [port] of the session. A `local` session's commands listen on this machine
     * itself, so the port is published as it is, on the host `ORKBOX_PUBLISH_HOST` names (else
     * loopback).
     */
    fun forward(session: Session, port: Int): PublishedPort {
        session.ready()
        if (port !in 1..65535) throw ApiException.badRequest("invalid_port", "A port is a number from 1 to 65535")
        // A port already published is returned again and not counted twice.
        session.forwards.find(port)?.let { return it }
        if (session.forwards.all().size >= config.maxPorts) {
            throw ApiException.conflict("too_many_ports", "A session publishes at most ${config.maxPorts} ports")
        }
        // The port is published under the same number the session uses.
        val published = PublishedPort(port, System.getenv("ORKBOX_PUBLISH_HOST") ?: "127.0.0.1", port)
        session.forwards.put(published)
        session.touch()
        session.events.add("port.forwarded", buildJsonObject { put("port", port); put("host", published.host) })
        return published
    }

    fun unforward(session: Session, port: Int) {
        session.forwards.remove(port) ?: throw ApiException.notFound("port_not_forwarded", "Port $port is not published")
        session.events.add("port.unforwarded", buildJsonObject { put("port", port) })
    }

    /** Stops the sessions whose time is up or that sat idle past their timeout. */
    internal suspend fun sweep() {
        val now = OffsetDateTime.now()
        held.values.filter { it.open }.forEach { session ->
            when {
                // Expiry is checked first, so a session both expired and idle is stopped as
                // expired.
                now.isAfter(session.expiresAt) -> stop(session, "expired")
                // Running commands keep a session from going idle, and a timeout of 0 turns idling
                // off.
                session.idleTimeoutSeconds > 0 && session.executions.values.none { it.running } &&
                    now.isAfter(session.lastActivityAt.plusSeconds(session.idleTimeoutSeconds)) -> stop(session, "idle")
            }
        }
    }

    /**
     * Copied first, because stop removes entries from held.
     */
    internal suspend fun stopAll(reason: String) = held.values.toList().forEach { stop(it, reason) }

    companion object {
        const val SHELL = "/bin/sh"
        private const val KEPT_STOPPED = 200
    }
}
