@file:JvmName("ClipboardKt")

package io.telrarel.orknux.shell

/**
 * The output of a successful run, or null when the command fails.
 */
internal fun Clipboards.Runner.output(command: List<String>): ByteArray? {
    // The third argument asks run to capture output.
    val (code, out) = run(command, null, true)
    // Any nonzero exit code discards the output.
    return if (code == 0) out else null
}

/** The same, with the runner named first, as the clipboard helpers call it. */
@JvmName("outputOf") internal fun output(runner: Clipboards.Runner, command: List<String>): ByteArray? = runner.output(command)
