package io.telrarel.orknux.server.command

import java.nio.file.Path

/**
 * The files of one command run, all in its own folder [dir]: the command's script for each shell,
 * the scripts an elevated run goes through, and the markers and output those scripts leave.
 */
class RunFiles(val dir: String) {

    /**
     * Joined with the platform's separator. Example: dir "/tmp/run" gives "/tmp/run/stop".
     */
    private fun at(name: String) = Path.of(dir, name).toString()

    /** The script holding the command, named for its shell. */
    fun scriptFor(shell: CommandShell): String = at(
        when (shell) {
            // Each shell gets the extension it recognises. The when is exhaustive, so a new
            // CommandShell will not compile until it is named here.
            CommandShell.POWERSHELL -> "command.ps1"
            CommandShell.CMD -> "command.cmd"
            CommandShell.POSIX -> "command.sh"
        },
    )

    /** Windows: raises the administrator prompt and starts [watch] elevated. */
    val elevate: String = at("elevate.ps1")

    /** Windows: runs [capture] elevated and stops it when [stop] appears. */
    val watch: String = at("watch.ps1")

    /** Windows: runs the command and writes its output to [output] and its status to [exit]. */
    val capture: String = at("capture.ps1")

    /** Linux: the script pkexec runs, which watches for [stop]. */
    val watchSh: String = at("watch.sh")

    /** Written when the administrator prompt was declined. */
    val declined: String = at("declined")

    /** Written once the elevated command has started. */
    val started: String = at("started")

    /** Written to ask the elevated command to stop. */
    val stop: String = at("stop")

    /** What the elevated command printed. */
    val output: String = at("output.txt")

    /** The elevated command's exit status. */
    val exit: String = at("exit")
}
