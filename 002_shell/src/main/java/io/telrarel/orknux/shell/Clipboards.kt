package io.telrarel.orknux.shell

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Chooses the one [Clipboard] this machine has.
 *
 * The order: on Windows PowerShell - or the AWT clipboard where PowerShell is missing;
 * under WSL PowerShell too, then wl-paste/wl-copy, xclip, the AWT clipboard, and - where
 * there is no display - nothing at all. Everything testable (the environment, the
 * executables on the PATH, the bytes moved to the helpers) comes in as a parameter.
 */
object Clipboards {

    /**
     * Moves bytes to and from a clipboard helper.
     *
     * @param command    argv.
     * @param input      bytes for the helper's stdin, or null.
     * @param waitForOutput read stdout to the end, or redirect it away so a forked helper
     *                      cannot hold a pipe open forever.
     * @return exit code and stdout (empty when stdout was redirected away).
     */
    fun interface Runner {
        fun run(command: List<String>, input: ByteArray?, waitForOutput: Boolean): Pair<Int, ByteArray>
    }

    fun find(
        env: Map<String, String> = System.getenv(),
        os: String = System.getProperty("os.name"),
        found: (String) -> Boolean = { onPath(it, env) },
        runner: Runner = PROCESSES,
        awt: () -> Clipboard? = { awtClipboard() },
    ): kotlin.Result<Clipboard> {
        if (Platform.isWindows(os)) {
            (listOf("powershell", "pwsh").firstOrNull(found) ?: windowsPowerShell(env))
                ?.let { return kotlin.Result.success(WindowsClipboard(runner, it)) }
            awt()?.let { return kotlin.Result.success(it) }
            return kotlin.Result.failure(
                OrknuxException("No clipboard: PowerShell was not found on the PATH."),
            )
        }

        // The Windows side over the WSL boundary.
        if (isWsl(env) && found("powershell.exe")) {
            // This check comes before the Wayland and X checks, so under WSL the Windows clipboard
            // is chosen even when a Linux display is also set.
            return kotlin.Result.success(WindowsClipboard(runner, "powershell.exe", wsl = true))
        }

        // Helpers are started detached (setsid) where setsid is available.
        val detach = if (found("setsid")) listOf("setsid") else emptyList()

        val wayland = env["WAYLAND_DISPLAY"].orEmpty()
        // Both helpers must be present, one for reading and one for writing. A blank
        // WAYLAND_DISPLAY counts as unset.
        if (wayland.isNotBlank() && found("wl-paste") && found("wl-copy")) {
            return kotlin.Result.success(WaylandClipboard(runner, detach))
        }
        val display = env["DISPLAY"].orEmpty()
        if (display.isNotBlank() && found("xclip")) {
            return kotlin.Result.success(XClipboard(runner, detach))
        }
        // No helper found: fall back to the prompt's own AWT clipboard.
        awt()?.let { return kotlin.Result.success(it) }

        // The branches follow the same priority as the checks above. A session with both variables
        // set is reported as Wayland.
        val reason = when {
            wayland.isNotBlank() -> "this is a Wayland session and wl-paste/wl-copy are not installed (the wl-clipboard package)"
            display.isNotBlank() -> "xclip is not installed (xsel moves only text)"
            "mac" in os.lowercase() -> "the Shell does not reach the macOS clipboard yet"
            else -> "there is no display here (no WAYLAND_DISPLAY or DISPLAY) - over ssh the clipboard is the other computer's"
        }
        return kotlin.Result.failure(OrknuxException("No clipboard: $reason."))
    }

    /** The prompt's own AWT clipboard when it is available; null in the native image or
     * when it cannot be built or is not available.
     *
     * Located by name and built by reflection, never referenced by type, so the native
     * image build does not reach java.awt. */
    private fun awtClipboard(): Clipboard? {
        // This property is set only inside a native image, where java.awt is unreachable, so the
        // AWT clipboard is skipped there.
        if (System.getProperty("org.graalvm.nativeimage.imagecode") != null) return null
        return runCatching {
            @Suppress("UsePropertyAccessSyntax")
            val made = Class.forName(listOf("io", "telrarel", "orknux", "shell", "AwtClipboard").joinToString("."))
                .getDeclaredConstructor().newInstance() as Clipboard
            // A built clipboard that reports itself unavailable yields null, so the caller falls
            // through to the next choice or to a failure.
            made.takeIf { (it as AvailableOrNot).available() }
        }.getOrNull()
    }

    /** True when either WSL variable is set and not blank. */
    fun isWsl(env: Map<String, String> = System.getenv()): Boolean =
        !env["WSL_DISTRO_NAME"].isNullOrBlank() || !env["WSL_INTEROP"].isNullOrBlank()

    /** Whether [program] (bare, .exe or .cmd) is an executable in a directory of the PATH. */
    fun onPath(program: String, env: Map<String, String> = System.getenv()): Boolean =
        pathOf(env).split(File.pathSeparatorChar).any { dir ->
            dir.isNotBlank() && listOf("", ".exe", ".cmd").any {
                // An invalid path string makes Path.of throw. Such a directory entry counts as not
                // executable instead of aborting the search.
                runCatching { Files.isExecutable(Path.of(dir, "$program$it")) }.getOrDefault(false)
            }
        }

    /**
     * The exact key comes first. The case-insensitive search covers Windows maps, where the key
     * may be spelled "Path". When no key matches, the result is empty, so onPath finds nothing.
     */
    fun pathOf(env: Map<String, String>): String = env["PATH"] ?: env.entries.firstOrNull {
        it.key.equals("PATH", ignoreCase = true)
    }?.value.orEmpty()

    /**
     * The inbox Windows PowerShell under SystemRoot (C:\Windows when unset), or null when
     * that file is not there.
     */
    fun windowsPowerShell(env: Map<String, String>): String? {
        // The first SystemRoot key in any letter case wins. When there is none, C:\Windows is
        // assumed.
        val root = env.entries.firstOrNull { it.key.equals("SystemRoot", ignoreCase = true) }?.value ?: "C:\\Windows"
        return Path.of(root, "System32", "WindowsPowerShell", "v1.0", "powershell.exe")
            .takeIf { runCatching { Files.isRegularFile(it) }.getOrDefault(false) }
            ?.toString()
    }

    /** Lines of file:// URIs as filesystem paths; other lines and bad URIs are skipped. */
    fun paths(uriList: String): List<String> = uriList.lines()
        .map { it.trim() }
        .filter { it.startsWith("file://") }
        .mapNotNull { runCatching { Path.of(URI(it)).toString() }.getOrNull() }

    val PROCESSES: Runner = Runner { command, input, waitForOutput ->
        val builder = ProcessBuilder(command)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        // When the output is not wanted, stdout goes to DISCARD rather than a pipe. A forked
        // helper that keeps the pipe open cannot then block the caller.
        if (!waitForOutput) builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
        val process = builder.start()
        if (input != null) {
            // Closing stdin after the write is what tells a helper such as wl-copy or xclip that
            // the input is complete. Without the close it would wait forever.
            process.outputStream.use { it.write(input) }
        } else {
            // With no input, stdin is still closed so a helper that reads it sees end-of-file at
            // once.
            process.outputStream.close()
        }
        val reader = CompletableFuture.supplyAsync {
            if (waitForOutput) process.inputStream.use { it.readAllBytes() } else ByteArray(0)
        }
        // Stdout is read on another thread or discarded, so this wait is bounded even while stdout stays open.
        // A helper that hangs past 10 seconds is killed and reported by its first argv word.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw OrknuxException("${command.first()} did not answer.")
        }
        val output = try {
            reader.get(10, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            process.destroyForcibly()
            throw OrknuxException("${command.first()} did not answer.")
        }
        process.exitValue() to output
    }

    val IMAGE_TYPES = listOf("image/png", "image/jpeg", "image/gif", "image/webp", "image/bmp")
}
