package io.telrarel.orknux.shell

import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Runs a command in a shell, captures its output in bounded buffers, enforces a timeout,
 * and kills the whole process tree on timeout.
 */
class CommandRunner(
    private val shell: String? = null,
    /** Where every run starts (and therefore where relative `cwd`s resolve). */
    private val startDirectory: Path = Path.of(System.getProperty("user.dir")),
    private val outputLimit: Int = OUTPUT_LIMIT,
) {
    /** Runs [request] to completion (or timeout) and returns what it printed. */
    fun run(request: RunRequest): RunResult {
        val directory = resolveDirectory(request.cwd)
        require(Files.isDirectory(directory)) { "There is no directory $directory on this computer." }

        // The timeout is clamped to 1..3600 s, so zero or a negative value still gives the command
        // one second, and a missing value means 120 s.
        val timeout = (request.timeoutSeconds ?: DEFAULT_TIMEOUT_SECONDS).coerceIn(1, MAX_TIMEOUT_SECONDS)
        val builder = ProcessBuilder(Shells.argv(request.command, shell))
            .directory(directory.toFile())
            // Stdin comes from the null device, so a command that reads input sees EOF at once.
            .redirectInput(ProcessBuilder.Redirect.from(nullDevice()))
        // Mark the environment as Orknux Shell and default to a noninteractive terminal.
        builder.environment()["ORKNUX_SHELL"] = "1"
        // An existing TERM is kept, and "dumb" is only the fallback.
        builder.environment().putIfAbsent("TERM", "dumb")

        val started = System.nanoTime()
        val process = builder.start()
        val stdout = TailBuffer(outputLimit)
        val stderr = TailBuffer(outputLimit)
        // Drain both streams concurrently so a chatty command can't deadlock on a full pipe.
        val outReader = drain(process.inputStream, stdout)
        val errReader = drain(process.errorStream, stderr)

        // The reader threads are started before this wait, so a command that fills a pipe keeps
        // running until the timeout instead of blocking.
        val finished = process.waitFor(timeout.toLong(), TimeUnit.SECONDS)
        // On timeout the tree is killed before the joins, so the pipes close and the readers can
        // reach EOF.
        if (!finished) killTree(process)
        // A descendant holding a pipe open can keep a reader alive, so each join is bounded at 2 s
        // instead of waiting forever.
        outReader.join(2000)
        errReader.join(2000)

        val seconds = (System.nanoTime() - started) / 1_000_000_000.0
        if (!finished) {
            // The notice goes through the same buffer, so with heavy output it can push out older
            // stderr text.
            stderr.append("\n[Orknux Shell stopped it after $timeout s: the command and everything it started were killed.]")
        }
        val exit = try {
            // exitValue throws if the process has not exited even after the kill, and that case is
            // reported as -1.
            process.exitValue()
        } catch (_: Throwable) {
            -1
        }
        return RunResult(
            exitCode = exit,
            stdout = stdout.text(),
            stderr = stderr.text(),
            truncated = stdout.dropped || stderr.dropped,
            seconds = Math.round(seconds * 100) / 100.0,
            timedOut = !finished,
        )
    }

    /** Resolves a user-supplied working directory against the runner's start directory. */
    fun resolveDirectory(cwd: String?): Path {
        // Both null and blank input fall back to the start directory.
        val raw = cwd?.trim().orEmpty()
        if (raw.isEmpty()) return startDirectory
        val expanded = when {
            raw == "~" -> System.getProperty("user.home")
            raw.startsWith("~/") || raw.startsWith("~\\") ->
                System.getProperty("user.home") + raw.substring(1)
            else -> raw
        }
        // An absolute path, including an expanded home path, replaces the start directory when
        // resolved.
        return startDirectory.resolve(expanded).normalize()
    }

    /** Reads [stream] to the end on a daemon thread, appending into [into]. */
    private fun drain(stream: InputStream, into: TailBuffer): Thread =
        Thread.ofPlatform().daemon().start {
            InputStreamReader(stream, StandardCharsets.UTF_8).use { reader ->
                val chunk = CharArray(8192)
                while (true) {
                    val count = try {
                        reader.read(chunk)
                    } catch (_: Exception) {
                        // A read error, such as the stream closing during a kill, ends the drain
                        // just as EOF would.
                        break
                    }
                    if (count < 0) break
                    into.append(chunk, count)
                }
            }
        }

    companion object {
        const val OUTPUT_LIMIT = 30_000
        const val DEFAULT_TIMEOUT_SECONDS = 120
        const val MAX_TIMEOUT_SECONDS = 3_600

        /** The platform's null device: where a command's stdin comes from when nobody types. */
        private fun nullDevice(): File =
            File(if (Platform.isWindows()) "NUL" else "/dev/null")

        /**
         * Kills [process] and everything it started. Descendants first (deepest last-listed first),
         * then the process itself; waits up to 5 s for it to exit, then kills the descendants again.
         */
        fun killTree(process: Process) {
            // The descendant list is taken before anything is killed, since killing the parent can
            // orphan children and drop them from the tree.
            val descendants = try {
                process.toHandle().descendants().toList()
            } catch (_: Throwable) {
                emptyList()
            }
            descendants.reversed().forEach {
                try {
                    it.destroyForcibly()
                } catch (_: Throwable) {
                }
            }
            process.destroyForcibly()
            try {
                process.waitFor(5, TimeUnit.SECONDS)
            } catch (_: Throwable) {
            }
            // This second pass catches descendants that were still alive after the first kill.
            descendants.forEach {
                try {
                    it.destroyForcibly()
                } catch (_: Throwable) {
                }
            }
        }
    }
}
