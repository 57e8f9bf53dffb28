package io.telrarel.orknux.shell

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Opt-in developer tracing: set ORKNUX_SHELL_TRACE to a file path and each [log] call
 * appends a timestamped plain text line to it. Write failures are ignored.
 */
object Trace {
    /**
     * Read once, when the object is first used; a blank value turns tracing off just as an unset
     * one does.
     */
    private val file: Path? = System.getenv("ORKNUX_SHELL_TRACE")
        ?.takeIf { it.isNotBlank() }?.let { Path.of(it) }

    fun log(what: String) {
        val path = file ?: return
        runCatching {
            // Only the last five digits of the millisecond clock are kept, enough to order nearby
            // lines and measure short gaps.
            val stamp = System.currentTimeMillis() % 100_000
            Files.writeString(path, "$stamp [${Thread.currentThread().name}] $what\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
    }
}
