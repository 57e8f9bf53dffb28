package io.telrarel.orknux.server.command

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.AuditRedaction
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import java.time.Instant
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Runs commands from the chat, in the chosen shell and optionally as an
 * administrator, and keeps each run's output while it runs.
 *
 * Standard error is merged into standard output, and that is what is
 * captured.
 */
@Service
class CommandRunner(
    private val tuning: Tuning,
    private val audit: WorkspaceAuditRecorder,
) {
    private val log = LoggerFactory.getLogger(CommandRunner::class.java)
    private val system = HostSystem.current()

    private val runs = ConcurrentHashMap<String, CommandRun>()
    private val root: Path by lazy { Files.createTempDirectory("orknux-commands") }

    /**
     * Whether this machine can run a command as an administrator: always on
     * Windows, with `pkexec` on Linux, never elsewhere.
     */
    fun canElevate(): Boolean = when (system) {
        HostSystem.WINDOWS -> true
        HostSystem.LINUX -> pkexec() != null
        HostSystem.OTHER -> false
    }

    /**
     * The shells this machine can run a command under.
     */
    fun shells(): List<CommandShell> =
        if (system == HostSystem.WINDOWS) {
            listOf(CommandShell.POWERSHELL, CommandShell.CMD)
        } else {
            listOfNotNull(CommandShell.POSIX, if (pwsh() != null) CommandShell.POWERSHELL else null)
        }

    fun find(id: String): CommandRun? {
        forgetOld()
        return runs[id]
    }

    /**
     * Starts a command in the background and returns its run. A shell that
     * will not start fails the run instead of throwing, and the audit records
     * it.
     *
     * `language` is the fence the model gave the command: when it names bash
     * or zsh and that shell is on the path, it is the POSIX shell used.
     */
    fun start(command: String, language: String, shell: CommandShell, elevated: Boolean, by: String): CommandRun {
        forgetOld()

        val id = UUID.randomUUID().toString()
        val dir = root.resolve(id)
        Files.createDirectories(dir)
        ownerOnly(dir)
        val files = RunFiles(dir.toString())
        // The output a run keeps is capped.
        val cap = tuning.get(Tunable.COMMAND_OUTPUT_CHARACTERS).coerceAtMost(Int.MAX_VALUE / 2 - 4)
        val run = CommandRun(id, by, command, shell, elevated, files, cap)
        // The run is registered before the process starts, so find returns it even when starting
        // then fails.
        runs[id] = run

        val posixShell = posixShellFor(language)
        Files.writeString(Path.of(files.scriptFor(shell)), CommandLines.scriptText(shell, command, posixShell), StandardCharsets.UTF_8)
        val argv = if (elevated) {
            for ((path, body) in CommandLines.elevationScripts(shell, system, files, posixShell, pwsh())) {
                Files.writeString(Path.of(path), body, StandardCharsets.UTF_8)
            }
            CommandLines.elevated(system, files, pkexec() ?: "pkexec")
        } else {
            CommandLines.plain(shell, system, files, posixShell, pwsh())
        }

        val process = try {
            // Standard error is merged into standard output here, so one reader captures both.
            ProcessBuilder(argv)
                .directory(File(System.getProperty("user.home")))
                .redirectErrorStream(true)
                .start()
        } catch (t: Exception) {
            // Falls back to the exception's class name when it carries no message, so the run
            // always has some text to show.
            run.message = t.message ?: t.javaClass.simpleName
            finish(run, CommandRunState.FAILED, null)
            return run
        }
        run.process = process
        // Nothing is ever typed to the command.
        runCatching { process.outputStream.close() }

        val timeout = Duration.ofSeconds(tuning.get(Tunable.COMMAND_TIMEOUT_SECONDS).toLong())
        Thread.ofVirtual().name("command-$id-out").start { pump(process.inputStream, run) }
        // An elevated run on Windows writes its output to a file, which is
        // followed as it grows.
        val tail = if (elevated && system == HostSystem.WINDOWS) {
            Thread.ofVirtual().name("command-$id-tail").start { tailFile(Path.of(files.output), run, process) }
        } else {
            null
        }
        Thread.ofVirtual().name("command-$id").start { await(run, process, timeout, tail) }
        return run
    }

    fun stop(run: CommandRun) {
        // Only a running run can be stopped; asking again after it ended does nothing.
        if (run.state != CommandRunState.RUNNING) return
        run.stopAsked = true
        halt(run)
    }

    private fun halt(run: CommandRun) {
        // The elevated command runs in a process of its own, so it is also
        // asked to stop through a file.
        if (run.elevated) runCatching { Files.writeString(Path.of(run.files.stop), "stop") }
        // A run whose shell never started has no process, so only the stop file is written.
        val process = run.process ?: return
        // Descendants are killed before the process itself, because once the parent is gone its
        // children can no longer be found through it.
        process.descendants().forEach { runCatching { it.destroyForcibly() } }
        process.destroyForcibly()
    }

    private fun await(run: CommandRun, process: Process, timeout: Duration, tail: Thread?) {
        // waitFor returns false when the timeout passes first; the run is then marked timed out
        // before halt, so the when below reports TIMED_OUT and not STOPPED.
        val ended = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)
        if (!ended) {
            run.timedOut = true
            halt(run)
            process.waitFor(5, TimeUnit.SECONDS)
        }
        // The tail thread stops once the process is dead; the bounded join keeps a stuck read from
        // holding up the end of the run.
        tail?.join(5_000)
        val exitCode = if (process.isAlive) null else process.exitValue()
        // Gives the reader a moment for output that is still arriving.
        Thread.sleep(READ_SETTLE_MILLIS)

        // Timeout is checked before a stop request, so a run that was asked to stop and also timed
        // out counts as timed out.
        when {
            run.timedOut -> finish(run, CommandRunState.TIMED_OUT, exitCode)
            run.stopAsked -> finish(run, CommandRunState.STOPPED, exitCode)
            !run.elevated -> finish(run, CommandRunState.EXITED, exitCode)
            else -> finishElevated(run, exitCode)
        }
    }

    /** How an elevated run ended, read from what the scripts wrote down. */
    private fun finishElevated(run: CommandRun, exitCode: Int?) {
        val files = run.files
        // The exit status the elevated script wrote down, if it did.
        val recorded = runCatching {
            // The exit file may begin with a byte order mark and carry whitespace around the
            // number; if it is missing or not a number, recorded is null.
            Files.readString(Path.of(files.exit)).trim().removePrefix("\uFEFF").trim().toInt()
        }.getOrNull()

        when {
            system == HostSystem.WINDOWS && Files.exists(Path.of(files.declined)) -> {
                run.message = "The administrator prompt was declined."
                finish(run, CommandRunState.DECLINED, exitCode)
            }
            // On Windows the recorded status is preferred, and the process exit code is used only
            // when the script wrote none.
            system == HostSystem.WINDOWS -> finish(run, CommandRunState.EXITED, recorded ?: exitCode)

            // The started marker means the command actually ran under pkexec;
            // without it, exit status 126 means the prompt was declined.
            Files.exists(Path.of(files.started)) -> finish(run, CommandRunState.EXITED, exitCode)
            // Checked only after the started marker, so a command that itself exits with 126 is
            // reported as exited and not as declined.
            exitCode == 126 -> {
                run.message = "The administrator prompt was declined."
                finish(run, CommandRunState.DECLINED, exitCode)
            }
            else -> {
                run.message = "pkexec did not run it: not authorized, or authentication failed (exit $exitCode)."
                finish(run, CommandRunState.FAILED, exitCode)
            }
        }
    }

    private fun finish(run: CommandRun, state: CommandRunState, code: Int?) {
        run.exitCode = code
        run.endedAt = Instant.now()
        run.state = state

        val said = when (state) {
            CommandRunState.EXITED -> "exited with $code"
            CommandRunState.STOPPED -> "was stopped"
            CommandRunState.TIMED_OUT -> "timed out"
            CommandRunState.DECLINED -> "was not run: the administrator prompt was declined"
            CommandRunState.FAILED -> "could not be run"
            CommandRunState.RUNNING -> "is running"
        }
        runCatching {
            audit.recordAutomated(null, WorkspaceAuditCategory.SHELL, auditLine("Command from the chat $said", run), run.by)
        }.onFailure { log.warn("Could not audit the end of command run ${run.id}", it) }

        // An elevated run keeps its directory until the run expires.
        if (!run.elevated) deleteQuietly(Path.of(run.files.dir))
    }

    private fun pump(stream: InputStream, run: CommandRun) {
        runCatching {
            stream.reader(StandardCharsets.UTF_8).use { reader ->
                val buffer = CharArray(READ_CHUNK)
                var first = true
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    var piece = String(buffer, 0, read)
                    // Only the very start of the output can carry a byte order mark.
                    if (first) {
                        // A byte order mark can appear only at the start, so it is removed from
                        // the first chunk and later chunks are not checked.
                        piece = piece.removePrefix("\uFEFF")
                        first = false
                    }
                    run.append(piece)
                }
            }
        }
    }

    /**
     * Reads the file the elevated command is writing, for however long the
     * process is alive, and once more after it ends.
     */
    private fun tailFile(file: Path, run: CommandRun, process: Process) {
        var read = 0L
        // Bytes of a character cut off at the end of a read, held back until
        // the rest of it arrives.
        var pending = ByteArray(0)

        fun readNew() {
            if (!Files.exists(file)) return
            val fresh = runCatching {
                RandomAccessFile(file.toFile(), "r").use { raf ->
                    if (raf.length() <= read) return@use ByteArray(0)
                    raf.seek(read)
                    ByteArray((raf.length() - read).toInt()).also { raf.readFully(it) }
                }
            }.getOrDefault(ByteArray(0))
            if (fresh.isEmpty()) return
            read += fresh.size

            // A UTF-8 byte order mark at the very start of the file is dropped.
            var bytes = pending + fresh
            // read equals fresh.size only on the first read that returned bytes, so only the very
            // start of the file is checked for the mark.
            if (read == fresh.size.toLong() && bytes.size >= 3 &&
                bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
            ) {
                bytes = bytes.copyOfRange(3, bytes.size)
            }
            val whole = completeUtf8(bytes)
            run.append(String(bytes, 0, whole, StandardCharsets.UTF_8))
            // The cut-off tail is put ahead of the next read's bytes, so a character split between
            // two reads is decoded once it is whole.
            pending = bytes.copyOfRange(whole, bytes.size)
        }

        while (process.isAlive) {
            readNew()
            Thread.sleep(TAIL_MILLIS)
        }
        // One last read after the process ends picks up whatever was written between the last poll
        // and the exit.
        readNew()
    }

    private fun forgetOld() {
        val keep = Duration.ofSeconds(tuning.get(Tunable.COMMAND_TIMEOUT_SECONDS).toLong())
        val now = Instant.now()
        // A run is forgotten once it has been over for longer than the command timeout; runs that
        // are still going have no endedAt and are kept.
        runs.values.filter { run -> run.endedAt?.plus(keep)?.isBefore(now) == true }
            .forEach { run ->
                runs.remove(run.id)
                deleteQuietly(Path.of(run.files.dir))
            }
    }

    /**
     * The POSIX shell that will run the command: the one the fence's language
     * names when it is bash or zsh and on the path, otherwise `/bin/sh`.
     */
    private fun posixShellFor(language: String): String {
        val named = when (language.trim().lowercase()) {
            "bash" -> CommandLines.onPath("bash")
            "zsh" -> CommandLines.onPath("zsh")
            else -> null
        }
        return named ?: "/bin/sh"
    }

    private fun pwsh(): String? = CommandLines.onPath("pwsh")

    private fun pkexec(): String? = CommandLines.onPath("pkexec")

    private fun ownerOnly(dir: Path) {
        // The restriction is applied on a best-effort basis; file systems without POSIX
        // permissions skip it without failing.
        runCatching { Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------")) }
    }

    private fun deleteQuietly(dir: Path) {
        runCatching {
            Files.walk(dir).use { stream ->
                stream.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
    }

    companion object {
        private const val READ_CHUNK = 4096
        private const val TAIL_MILLIS = 200L
        private const val READ_SETTLE_MILLIS = 50L

        /**
         * How many leading bytes hold only whole UTF-8 characters; a character
         * cut off at the end is left out.
         */
        fun completeUtf8(bytes: ByteArray): Int {
            var end = bytes.size
            // Looks back at most three bytes from the end, because a UTF-8 character is at most
            // four bytes, so a cut-off one leaves at most three behind. For E2 82 at the end, the
            // E2 lead found one byte back says three bytes are needed but two are present, so the
            // result is size - 2.
            for (back in 0 until 3) {
                val i = end - back - 1
                if (i < 0) return end
                val b = bytes[i].toInt() and 0xFF
                // A byte whose top bits are 10 is a continuation byte; the first byte that is not
                // one is the lead of the last character.
                if (b and 0xC0 != 0x80) {
                    val length = when {
                        b and 0x80 == 0x00 -> 1
                        b and 0xE0 == 0xC0 -> 2
                        b and 0xF0 == 0xE0 -> 3
                        b and 0xF8 == 0xF0 -> 4
                        else -> 1
                    }
                    // back + 1 bytes of this character are present; it is whole when that reaches
                    // its length, otherwise it and everything after it are left out.
                    return if (back + 1 >= length) end else end - back - 1
                }
            }
            // Three continuation bytes in a row with no lead byte count as complete, and the bytes
            // are passed on as they are.
            return end
        }

        /** The most of a command an audit line shows. */
        private const val AUDIT_COMMAND_CHARACTERS = 380

        /**
         * How the command is written down for the audit log: on one line,
         * with anything that looks like a credential redacted, and cut short
         * when it is long.
         */
        fun auditLine(prefix: String, run: CommandRun): String {
            // Each line break, with the spaces around it, becomes " ; ", so a multi-line command
            // fits on one audit line. Redaction happens before the cut, so the length applies to
            // the redacted text.
            val text = AuditRedaction.redact(run.command.trim()).replace(Regex("""\s*\R\s*"""), " ; ")
            val shown = if (text.length > AUDIT_COMMAND_CHARACTERS) {
                text.take(AUDIT_COMMAND_CHARACTERS) + "..."
            } else {
                text
            }
            val who = if (run.elevated) " as administrator" else ""
            return "$prefix$who: $shown"
        }
    }
}
