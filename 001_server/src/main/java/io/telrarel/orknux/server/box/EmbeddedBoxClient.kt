/*
 * Serves the BoxClient operations in-process by calling an Orkbox session manager and file service
 * directly, with no network hop. Every operation runs inside call, which blocks the current thread
 * on a coroutine and rethrows failures as BoxCallException. Most operations first resolve the
 * session by id with manager.get, so an unknown id fails before any other work is done. Execution
 * waits and page sizes are clamped to fixed ranges, output and logs are read in pages from a
 * caller-supplied position, and archive export is bounded by a size-limited sink.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.orkbox.ApiException
import io.telrarel.orknux.orkbox.Orkbox
import io.telrarel.orknux.orkbox.model.CreateSessionRequest
import io.telrarel.orknux.orkbox.model.DirectoryListing
import io.telrarel.orknux.orkbox.model.EditRequest
import io.telrarel.orknux.orkbox.model.EditResult
import io.telrarel.orknux.orkbox.model.ExecuteRequest
import io.telrarel.orknux.orkbox.model.ExecutionDto
import io.telrarel.orknux.orkbox.model.FileEntry
import io.telrarel.orknux.orkbox.model.Info
import io.telrarel.orknux.orkbox.model.MoveRequest
import io.telrarel.orknux.orkbox.model.PublishedPort
import io.telrarel.orknux.orkbox.model.SearchRequest
import io.telrarel.orknux.orkbox.model.SearchResult
import io.telrarel.orknux.orkbox.model.SessionDto
import io.telrarel.orknux.orkbox.model.UpdateSessionRequest
import io.telrarel.orknux.orkbox.model.WriteResult
import io.telrarel.orknux.orkbox.runtime.Signal
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.Properties
import kotlinx.coroutines.runBlocking

/**
 * In-process [BoxClient] that calls the session manager and file service of an [Orkbox] directly,
 * translating [ApiException]s and other failures into [BoxCallException].
 */
class EmbeddedBoxClient(private val orkbox: Orkbox) : BoxClient {

    /**
     * These custom getters read orkbox on every access rather than storing the value once.
     */
    private val manager get() = orkbox.sessions
    private val files get() = orkbox.files

    override fun info(): Info = call {
        val config = manager.config
        // Each runtime is listed together with its unavailableReason, so runtimes that cannot be
        // used still appear.
        Info(
            name = "orkbox",
            version = VERSION,
            defaultRuntime = config.defaultRuntime,
            runtimes = manager.runtimes.values.map { runtime -> runtime.info(runtime.unavailableReason()) },
            defaultTtlSeconds = config.defaultTtlSeconds,
            maxTtlSeconds = config.maxTtlSeconds,
            defaultIdleTimeoutSeconds = config.defaultIdleTimeoutSeconds,
            maxSessions = config.maxSessions,
        )
    }

    override fun sessions(status: String?): List<SessionDto> = call {
        // Only the status filter comes from the caller; the other two filter arguments are passed
        // as null and an empty map.
        manager.list(status, null, emptyMap()).map { it.toDto() }
    }

    override fun create(request: CreateSessionRequest): SessionDto = call {
        manager.create(request).toDto()
    }

    override fun session(id: String): SessionDto = call {
        manager.get(id).toDto()
    }

    override fun update(id: String, request: UpdateSessionRequest): SessionDto = call {
        // The session is looked up first, so an unknown id fails before any update is attempted.
        manager.update(manager.get(id), request).toDto()
    }

    override fun stop(id: String): SessionDto = call {
        val session = manager.get(id)
        // The reason "deleted" goes to the manager, and the DTO is built afterwards from the same
        // session object, so it shows the state after stopping.
        manager.stop(session, "deleted")
        session.toDto()
    }

    override fun execute(id: String, request: ExecuteRequest): ExecutionDto = call {
        val session = manager.get(id)
        val execution = manager.execute(session, request)
        if (request.wait) {
            // The wait only happens when request.wait is set; waitSeconds defaults to 300 and is
            // clamped to 0..3600, so null gives 300, 5000 gives 3600 and -5 gives 0.
            manager.await(session, execution, (request.waitSeconds ?: DEFAULT_WAIT_SECONDS).coerceIn(0, MAX_WAIT_SECONDS))
        }
        // Returned output is capped at maxOutputBytes, or 65,536 bytes when the request leaves it
        // null.
        execution.toDto(request.maxOutputBytes ?: DEFAULT_MAX_OUTPUT)
    }

    override fun execution(id: String, executionId: String, waitSeconds: Long?, maxOutputBytes: Int): ExecutionDto = call {
        val session = manager.get(id)
        val execution = session.execution(executionId)
        // Here a null waitSeconds means no wait at all and is not defaulted; 0 still goes through
        // await, clamped to 0..3600.
        if (waitSeconds != null) {
            manager.await(session, execution, waitSeconds.coerceIn(0, MAX_WAIT_SECONDS))
        } else {
            session.touch()
        }
        execution.toDto(maxOutputBytes)
    }

    override fun output(id: String, executionId: String, stream: String, offset: Long, limit: Int): BoxOutput = call {
        val session = manager.get(id)
        // The session is touched even when the execution id then turns out to be unknown.
        session.touch()
        val execution = session.execution(executionId)
        // Stream names must match exactly in lower case; anything else is rejected with a 400
        // invalid_stream.
        val buffer = when (stream) {
            "stdout" -> execution.stdout
            "stderr" -> execution.stderr
            "combined" -> execution.combined
            else -> throw ApiException.badRequest("invalid_stream", "stream must be stdout, stderr or combined")
        }
        // A negative limit becomes 0. The caller gets the chunk's offset and next position so it
        // can pass next back to continue reading.
        val chunk = buffer.read(offset, limit.coerceAtLeast(0))
        BoxOutput(chunk.offset, chunk.next, String(chunk.bytes, Charsets.UTF_8), execution.status)
    }

    override fun stdin(id: String, executionId: String, input: String, close: Boolean): Unit = call {
        val session = manager.get(id)
        val execution = session.execution(executionId)
        manager.writeStdin(session, execution, input.toByteArray(Charsets.UTF_8), close)
    }

    override fun signal(id: String, executionId: String, signal: String): ExecutionDto = call {
        val session = manager.get(id)
        val execution = session.execution(executionId)
        // Case and a SIG prefix are ignored, so "sigterm" and "TERM" both become "TERM"; the
        // result must equal a Signal entry name or the call fails with 400 invalid_signal.
        val name = signal.uppercase(Locale.ROOT).removePrefix("SIG")
        val sig = Signal.entries.find { it.name == name }
            ?: throw ApiException.badRequest("invalid_signal", "signal must be one of ${Signal.entries}")
        manager.signal(session, execution, sig)
        execution.toDto()
    }

    override fun files(
        id: String,
        path: String?,
        depth: Int?,
        glob: String?,
        includeHidden: Boolean,
        limit: Int,
    ): DirectoryListing = call {
        // The entry limit is clamped to 1..100,000, so 0 becomes 1 and 200,000 becomes 100,000.
        files.list(manager.get(id), path, depth, glob, includeHidden, false, limit.coerceIn(1, 100_000))
    }

    override fun read(id: String, path: String, startLine: Int?, endLine: Int?): BoxFile = call {
        val content = files.read(manager.get(id), path, startLine, endLine)
        // The file service result is copied field by field into the client-facing BoxFile.
        BoxFile(content.bytes, content.text, content.size, content.lineCount, content.etag)
    }

    override fun write(id: String, path: String, content: ByteArray, mode: String?): WriteResult = call {
        files.write(manager.get(id), path, content, mode, null)
    }

    override fun edit(id: String, request: EditRequest): EditResult = call {
        files.edit(manager.get(id), request)
    }

    override fun stat(id: String, path: String): FileEntry = call {
        files.stat(manager.get(id), path)
    }

    override fun delete(id: String, path: String, recursive: Boolean): Unit = call {
        files.delete(manager.get(id), path, recursive)
    }

    override fun move(id: String, request: MoveRequest): Unit = call {
        files.move(manager.get(id), request)
    }

    override fun search(id: String, request: SearchRequest): SearchResult = call {
        files.search(manager.get(id), request)
    }

    override fun forward(id: String, port: Int): PublishedPort = call {
        manager.forward(manager.get(id), port)
    }

    override fun unforward(id: String, port: Int): Unit = call {
        val session = manager.get(id)
        // An absent forward is already the desired state.
        if (session.forwards.find(port) != null) manager.unforward(session, port)
    }

    override fun logs(id: String, since: Long, limit: Int, types: Set<String>?): BoxLogPage = call {
        // The limit is clamped to 1..10,000. With types null every event except execution.output
        // is returned; with a set, only the listed types pass, so an empty set returns nothing.
        val page = manager.get(id)
            .events
            .after(since, limit.coerceIn(1, 10_000)) { type ->
                types?.contains(type) ?: (type != "execution.output")
            }
        // The next cursor is the last returned seq, or the given since when the page is empty, so
        // passing it back never skips or rewinds events.
        BoxLogPage(page.map { BoxLogEvent(it.seq, it.at, it.type, data = it.data.toString()) }, page.lastOrNull()?.seq ?: since)
    }

    override fun exportArchive(id: String, path: String?, most: Long): ByteArray {
        // The sink keeps at most `most` bytes and drains what comes past them, so the overflow is
        // reported after call returns and surfaces as BoxArchiveTooLargeException rather than
        // being wrapped as an internal error.
        val sink = BoxArchives.AtMost(most, drain = true)
        // The stat runs before the export so that a missing path fails here; a null path is
        // checked as the empty string.
        call {
            val session = manager.get(id)
            files.stat(session, path.orEmpty())
            files.exportArchive(session, path, sink)
        }
        if (sink.exceeded) throw BoxArchiveTooLargeException(most)
        return sink.toByteArray()
    }

    override fun importArchive(id: String, path: String?, archive: ByteArray): Unit = call {
        files.importArchive(manager.get(id), path, ByteArrayInputStream(archive))
    }

    /**
     * runBlocking blocks the calling thread until the suspend block finishes. ApiException keeps
     * its status and code, with the detail or, if that is null, the title as the message.
     */
    private fun <T> call(block: suspend () -> T): T = try {
        runBlocking { block() }
    } catch (e: ApiException) {
        throw BoxCallException(e.status, e.code, e.detail ?: e.title)
    } catch (e: BoxCallException) {
        // Already-translated failures are rethrown unchanged so the general branch below does not
        // turn them into a 500.
        throw e
    } catch (e: Exception) {
        // Any other Exception becomes 500 internal_error, with its message or its class's simple
        // name; Throwables that are not Exceptions pass through untouched.
        throw BoxCallException(500, "internal_error", e.message ?: e::class.java.simpleName)
    }

    companion object {
        /**
         * Wait used by execute when the request asks to wait but gives no waitSeconds.
         */
        const val DEFAULT_WAIT_SECONDS = 300L
        /**
         * Upper bound applied to every wait in execute and execution.
         */
        const val MAX_WAIT_SECONDS = 3_600L
        /** Default cap on the output bytes returned with an execution. */
        const val DEFAULT_MAX_OUTPUT = 65_536

        /**
         * The `orkbox-core` version from its Maven metadata, else the package implementation version,
         * else `unknown`.
         */
        val VERSION: String by lazy {
            // Computed once on first use; runCatching turns a failure while reading the properties
            // into null so the fallbacks are tried.
            runCatching {
                Orkbox::class.java.getResourceAsStream("/META-INF/maven/io.telrarel.orknux/orkbox-core/pom.properties")
                    ?.use { Properties().apply { load(it) }.getProperty("version") }
            }.getOrNull() ?: Orkbox::class.java.`package`?.implementationVersion ?: "unknown"
        }
    }
}
