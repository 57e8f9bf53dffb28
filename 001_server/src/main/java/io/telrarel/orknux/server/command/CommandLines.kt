package io.telrarel.orknux.server.command

import java.io.File

/**
 * The script text put on disk and the command line the server runs, for every shell and for plans
 * with and without elevation. Pure functions of their inputs; nothing here touches a live process.
 */
object CommandLines {

    /** Win32 `ERROR_CANCELLED`: the user declined the UAC prompt. */
    const val UAC_CANCELLED = 1223

    /** pkexec's exit code when the prompt was dismissed. */
    const val PKEXEC_DISMISSED = 126

    /** pkexec's exit code when authorization was refused. */
    const val PKEXEC_NOT_AUTHORIZED = 127

    /**
     * The text written to the script file. PowerShell and cmd get a UTF-8 console first, so that
     * output outside the console code page is not streamed as corrupted bytes.
     *
     * `posixShell` is the interpreter named in the shebang line.
     *
     * CRLF line endings for PowerShell and cmd, and a BOM on the PowerShell script.
     */
    fun scriptText(shell: CommandShell, command: String, posixShell: String = "/bin/sh"): String =
        when (shell) {
            // The BOM lets Windows PowerShell read the file as UTF-8 instead of the local code
            // page, so non-ASCII text in the command survives.
            CommandShell.POWERSHELL -> listOf(
                "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8",
                "\$OutputEncoding = [System.Text.Encoding]::UTF8",
                command,
                // Pass the exit code through rather than let a trailing cmdlet reset it.
                "if (\$LASTEXITCODE) { exit \$LASTEXITCODE }",
            ).joinToString("\r\n", prefix = "\uFEFF", postfix = "\r\n")
            // chcp 65001 switches the console to UTF-8 before the command runs; @echo off keeps
            // the setup lines out of the captured output.
            CommandShell.CMD -> listOf(
                "@echo off",
                "chcp 65001 >nul",
                command,
            ).joinToString("\r\n", postfix = "\r\n")
            CommandShell.POSIX -> "#!$posixShell\n$command\n"
        }

    /** The line a plain (unelevated) run hands to the shell. */
    fun plain(
        shell: CommandShell,
        system: HostSystem,
        files: RunFiles,
        posixShell: String,
        pwsh: String?,
    ): List<String> {
        // The script file must already hold scriptText for this shell; this only names its path.
        val script = files.scriptFor(shell)
        return when (shell) {
            CommandShell.POWERSHELL -> when (system) {
                // Windows PowerShell is called by name; -ExecutionPolicy Bypass lets an unsigned
                // script file run under a restrictive policy.
                HostSystem.WINDOWS -> listOf(
                    "powershell.exe", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-File", script,
                )
                else -> listOf(
                    pwsh ?: "pwsh", "-NoProfile", "-NonInteractive", "-File", script,
                )
            }
            // /d skips any registry AutoRun command so only the script runs.
            CommandShell.CMD -> listOf("cmd.exe", "/d", "/c", script)
            // The script is passed as an argument, so its shebang line is not what picks the
            // interpreter here.
            CommandShell.POSIX -> listOf(posixShell, script)
        }
    }

    /**
     * The line an elevated run hands to the shell. On Windows a normal PowerShell raises the UAC
     * prompt and waits for the elevated watcher. Elsewhere pkexec *is* the elevation.
     */
    fun elevated(system: HostSystem, files: RunFiles, pkexec: String): List<String> =
        when (system) {
            // The same UAC entry script is used for cmd and PowerShell blocks; the shell
            // difference lives in the capture script.
            HostSystem.WINDOWS -> listOf(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-File", files.elevate,
            )
            else -> listOf(pkexec, "/bin/sh", files.watchSh)
        }

    /**
     * Every extra script file an elevated run needs, keyed by its path. PowerShell scripts on
     * Windows, a single shell script elsewhere.
     */
    fun elevationScripts(
        shell: CommandShell,
        system: HostSystem,
        files: RunFiles,
        posixShell: String,
        pwsh: String?,
    ): Map<String, String> = when (system) {
        // Three files because the UAC prompt cannot pass output back: the user-level script waits,
        // the elevated watcher polls for the stop file, and the capture script writes output and
        // exit code to files.
        HostSystem.WINDOWS -> mapOf(
            files.elevate to elevateScript(files),
            files.watch to watchScript(files),
            files.capture to captureScript(shell, files),
        )
        // The one file pkexec is handed carries the whole command with it.
        else -> mapOf(
            files.watchSh to watchShScript(plain(shell, system, files, posixShell, pwsh), files),
        )
    }

    /**
     * The PowerShell run as the user. It starts the UAC prompt, records a clean decline if the user
     * cancels it, and otherwise waits for the elevated watcher and passes on its exit code.
     */
    fun elevateScript(files: RunFiles): String {
        // Built as one argument string because Start-Process hands ArgumentList to the new process
        // as its command line; the watch path is double-quoted so a path with spaces stays one
        // argument.
        val watchCommand =
            "-NoProfile -NonInteractive -ExecutionPolicy Bypass " +
                "-File \"${files.watch}\""

        // ErrorActionPreference Stop turns a declined UAC prompt into a terminating error, so the
        // catch block sees it instead of the script carrying on.
        return listOf(
            "\$ErrorActionPreference = 'Stop'",
            "try {",
            "  \$p = Start-Process -FilePath 'powershell.exe' -Verb RunAs -WindowStyle Hidden " +
                "-Wait -PassThru -ArgumentList ${ps(watchCommand)}",
            "  exit \$p.ExitCode",
            "} catch {",
            "  \$e = \$_.Exception",
            "  while (\$null -ne \$e) {",
            "    if (\$e.NativeErrorCode -eq $UAC_CANCELLED) { " +
                "Set-Content -LiteralPath ${ps(files.declined)} -Value 'declined'; exit $UAC_CANCELLED }",
            "    \$e = \$e.InnerException",
            "  }",
            "  Write-Output \$_.Exception.Message",
            "  exit 1",
            "}",
        ).joinToString("\r\n", prefix = "\uFEFF", postfix = "\r\n")
    }

    /**
     * The elevated PowerShell: marks the run started, launches the capture script, and kills its
     * whole process tree (`taskkill /T /F`) once the stop file appears.
     */
    fun watchScript(files: RunFiles): String =
        listOf(
            "Set-Content -LiteralPath ${ps(files.started)} -Value 'started'",
            "\$p = Start-Process -FilePath 'powershell.exe' -WindowStyle Hidden -PassThru " +
                "-ArgumentList ${ps("-NoProfile -NonInteractive -ExecutionPolicy Bypass -File \"${files.capture}\"")}",
            "\$null = \$p.Handle",
            "while (-not \$p.HasExited) {",
            "  if (Test-Path -LiteralPath ${ps(files.stop)}) { & taskkill.exe /T /F /PID \$p.Id | Out-Null; exit 1 }",
            "  Start-Sleep -Milliseconds 200",
            "}",
            "exit \$p.ExitCode",
        ).joinToString("\r\n", prefix = "\uFEFF", postfix = "\r\n")

    /**
     * The capture script run by the elevated watcher. It appends everything the block writes to the
     * output file and records the exit code in the exit file.
     */
    fun captureScript(shell: CommandShell, files: RunFiles): String {
        // Quoted with ps so a path holding a quote stays one literal string; the call operator &
        // is needed to run a quoted path.
        val script = ps(files.scriptFor(shell))
        // A cmd script is not run by PowerShell directly, so it goes through cmd.exe with /d to
        // skip AutoRun commands, as in the plain run.
        val run = if (shell == CommandShell.CMD) "& cmd.exe /d /c $script" else "& $script"
        return listOf(
            "\$code = 0",
            "try {",
            // *>&1 merges every stream into the output file, in the order it was written.
            "  $run *>&1 | Out-File -LiteralPath ${ps(files.output)} -Append -Encoding utf8 -Width 4096",
            "  if (\$LASTEXITCODE) { \$code = \$LASTEXITCODE }",
            "} catch {",
            "  \$_ | Out-File -LiteralPath ${ps(files.output)} -Append -Encoding utf8 -Width 4096",
            "  \$code = 1",
            "}",
            "Set-Content -LiteralPath ${ps(files.exit)} -Value \$code",
            "exit \$code",
        ).joinToString("\r\n", prefix = "\uFEFF", postfix = "\r\n")
    }

    /**
     * The shell script run through pkexec: marks the run started, runs the command in the
     * background, and terminates it once the stop file appears.
     */
    fun watchShScript(command: List<String>, files: RunFiles): String =
        listOf(
            "#!/bin/sh",
            ": > ${sh(files.started)}",
            "${command.joinToString(" ") { sh(it) }} &",
            "child=\$!",
            "while kill -0 \"\$child\" 2>/dev/null; do",
            "  if [ -e ${sh(files.stop)} ]; then pkill -TERM -P \"\$child\" 2>/dev/null; kill -TERM \"\$child\" 2>/dev/null; exit 143; fi",
            "  sleep 0.2",
            "done",
            "wait \"\$child\"",
            "exit \$?",
        ).joinToString("\n", postfix = "\n")

    /** A PowerShell single-quoted string: nothing inside it is an expression. */
    fun ps(text: String): String =
        "'" + text.replace("'", "''") + "'"

    /** A POSIX single-quoted string. */
    fun sh(text: String): String =
        "'" + text.replace("'", "'\\''") + "'"

    /** `which`, without forking `which`: the absolute path of the first executable [name] on PATH. */
    fun onPath(name: String): String? {
        // With no PATH set, nothing can be found, so null is returned rather than guessing a
        // location.
        val path = System.getenv("PATH") ?: return null
        return path.split(File.pathSeparator)
            .filter { it.isNotBlank() }
            .map { File(it, name) }
            .firstOrNull { it.isFile && it.canExecute() }
            ?.absolutePath
    }
}
