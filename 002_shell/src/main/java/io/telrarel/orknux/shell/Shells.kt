package io.telrarel.orknux.shell

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Builds the argv used to run a shell command string. The configured shell, host OS, and bash
 * probe are parameters so the resolution precedence can be tested without spawning processes.
 */
internal object Shells {

    /**
     * A configured shell wins. Otherwise a Windows host uses powershell; elsewhere bash with the
     * command as the single argument after -lc, falling back to sh -c when bash is not on PATH.
     */
    fun argv(
        command: String,
        configured: String?,
        os: String = System.getProperty("os.name"),
        bashFound: () -> Boolean = ::bashOnPath,
    ): List<String> {
        // A shell override applies on every platform, including Windows.
        configured?.trim()?.takeIf { it.isNotEmpty() }?.let { return prefixFor(it) + command }
        // On Windows powershell is used even when bash is installed.
        if (Platform.isWindows(os)) return listOf("powershell", "-NoProfile", "-Command", command)
        // The login shell runs profile scripts, so PATH and aliases match an interactive session.
        if (bashFound()) return listOf("bash", "-lc", command)
        return listOf("sh", "-c", command)
    }

    /**
     * Maps a configured shell to its run argv. A value with arguments after the executable
     * ("bash -c", "powershell -NoProfile -File") is used whole, with the command appended. A bare
     * executable gets a per-shell default: powershell and pwsh get -NoProfile -Command, cmd gets
     * /d /s /c, bash, zsh and ksh get -lc, and anything else gets -c.
     */
    fun prefixFor(shell: String): List<String> {
        // Blank input leaves tokens empty and tokens[0] throws; argv only passes values that are
        // non-empty after trimming.
        val tokens = shell.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // With extra arguments nothing is added, so "bash -c" stays without -l.
        if (tokens.size > 1) return tokens
        // Example: "C:\\Tools\\PWSH.EXE" gives "pwsh"; the original token is still used as the
        // executable.
        val name = tokens[0].substringAfterLast('/').substringAfterLast('\\').lowercase().removeSuffix(".exe")
        return when (name) {
            "pwsh", "powershell" -> listOf(tokens[0], "-NoProfile", "-Command")
            "cmd" -> listOf(tokens[0], "/d", "/s", "/c")
            // Started as a login shell, matching the default bash path.
            "bash", "zsh", "ksh" -> listOf(tokens[0], "-lc")
            "fish" -> listOf(tokens[0], "-c")
            else -> listOf(tokens[0], "-c")
        }
    }

    /** True if an executable named bash exists on PATH (no process spawn). */
    fun bashOnPath(): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparatorChar)
            .any { it.isNotEmpty() && Files.isExecutable(Path.of(it, "bash")) }
}
