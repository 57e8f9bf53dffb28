package io.telrarel.orknux.orkbox

import io.telrarel.orknux.orkbox.model.ExecutionDto
import io.telrarel.orknux.orkbox.runtime.Signal
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.InputStream
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * One command of a session: its process, its output in [stdout], [stderr] and [combined], and how
 * it ended. Its output and its end go to the session's event log.
 */
class Execution internal constructor(
    val id: String,
    val cwd: String,
    private val process: Process,
    private val events: EventLog,
    timeoutSeconds: Long,
) {
    val stdout = OutputBuffer()
    val stderr = OutputBuffer()
    val combined = OutputBuffer()

    private val startedAt: Instant = Instant.now()

    @Volatile private var endedAt: Instant? = null
    @Volatile private var exitCode: Int? = null
    @Volatile private var sent: Signal? = null
    @Volatile private var timedOut = false

    /** `running`, then `exited`, `killed` (by a signal sent to it) or `timed_out`. */
    val status: String
        get() = when {
            endedAt == null -> "running"
            timedOut -> "timed_out"
            // A process ended by signal N reports 128+N. A signal the command caught before
            // exiting normally leaves it exited.
            sent != null && (exitCode ?: 0) > 128 -> "killed"
            else -> "exited"
        }

    /**
     * Started before init below, so output is drained from the start and a full pipe cannot stall
     * the command.
     */
    private val pumps = listOf(pump(process.inputStream, stdout, "stdout"), pump(process.errorStream, stderr, "stderr"))

    init {
        Thread.ofVirtual().name("orkbox-exec-$id").start {
            // At least one second, so a timeout of zero or below does not kill the command at
            // once.
            if (!process.waitFor(timeoutSeconds.coerceAtLeast(1), TimeUnit.SECONDS)) {
                timedOut = true
                Signal.KILL.send(process)
            }
            // Also waits after the kill, so exitValue below cannot throw.
            process.waitFor()
            // Gives the pumps up to 5 seconds each to log the last output before the finish event.
            pumps.forEach { it.join(Duration.ofSeconds(5)) }
            exitCode = process.exitValue()
            // Set after exitCode, so once running is false the exit code is in place.
            endedAt = Instant.now()
            events.add("execution.finished", buildJsonObject {
                put("executionId", id)
                put("status", status)
                put("exitCode", exitCode)
                sent?.let { put("signal", it.name) }
            })
            // Wakes every caller waiting in await.
            synchronized(this) { (this as Object).notifyAll() }
        }
    }

    val running: Boolean get() = endedAt == null

    /** Waits at most [seconds] for the command to end. */
    fun await(seconds: Long) {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        synchronized(this) {
            while (running) {
                // Measured against a fixed deadline, so early wake-ups do not lengthen the wait.
                // Returning at zero also avoids wait(0), which has no limit.
                val left = TimeUnit.NANOSECONDS.toMillis(until - System.nanoTime())
                if (left <= 0) return
                (this as Object).wait(left)
            }
        }
    }

    /** Writes [bytes] to the command's input, and ends the input when [close]. */
    fun write(bytes: ByteArray, close: Boolean) {
        // The command can end just after this check; a write then fails as stdin_closed.
        if (!running) throw ApiException.conflict("execution_finished", "Execution $id has finished")
        try {
            process.outputStream.write(bytes)
            process.outputStream.flush()
            if (close) process.outputStream.close()
        } catch (closed: java.io.IOException) {
            // Also reached when the command closed its input or an earlier call closed it.
            throw ApiException.conflict("stdin_closed", "The input of execution $id is closed")
        }
    }

    fun signal(signal: Signal) {
        if (!running) return
        sent = signal
        signal.send(process)
        events.add("execution.signalled", buildJsonObject { put("executionId", id); put("signal", signal.name) })
    }

    /** Stops the command at once, as its session ends. */
    internal fun kill() {
        // Posts no execution.signalled event, unlike signal.
        if (running) { sent = Signal.KILL; Signal.KILL.send(process) }
    }

    fun toDto(maxOutputBytes: Int = DEFAULT_OUTPUT): ExecutionDto {
        val (out, outCut) = stdout.text(maxOutputBytes)
        val (err, errCut) = stderr.text(maxOutputBytes)
        // The exit code is shown only once endedAt is set; while running, durationMs counts up to
        // now.
        return ExecutionDto(
            id = id,
            status = status,
            exitCode = exitCode.takeIf { endedAt != null },
            signal = sent?.name,
            durationMs = Duration.between(startedAt, endedAt ?: Instant.now()).toMillis(),
            cwd = cwd,
            stdout = out,
            stderr = err,
            stdoutBytes = stdout.total,
            stderrBytes = stderr.total,
            truncated = outCut || errCut,
        )
    }

    private fun pump(input: InputStream, into: OutputBuffer, stream: String): Thread =
        Thread.ofVirtual().name("orkbox-$stream-$id").start {
            val buffer = ByteArray(8192)
            input.use {
                while (true) {
                    // A read error ends the stream as end of input does.
                    val read = runCatching { it.read(buffer) }.getOrDefault(-1)
                    if (read < 0) break
                    into.write(buffer, read)
                    // Locked so chunks of stdout and stderr never interleave within the combined
                    // buffer.
                    synchronized(combined) { combined.write(buffer, read) }
                    events.add("execution.output", buildJsonObject {
                        put("executionId", id)
                        put("stream", stream)
                        // Decoded chunk by chunk, so a character split across two reads shows as
                        // replacement characters in the event text.
                        put("text", JsonPrimitive(String(buffer, 0, read, Charsets.UTF_8)))
                    })
                }
            }
        }

    companion object {
        const val DEFAULT_OUTPUT = 65_536
    }
}
