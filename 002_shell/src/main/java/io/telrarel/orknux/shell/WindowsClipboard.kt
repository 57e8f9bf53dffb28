package io.telrarel.orknux.shell

import java.nio.file.Files
import java.util.Base64
import kotlin.text.Charsets.US_ASCII
import kotlin.text.Charsets.UTF_8

/**
 * The Windows clipboard, through PowerShell and `System.Windows.Forms`.
 *
 * Under WSL, paths that cross between Linux and Windows are converted
 * with `wslpath -w` and `wslpath -u`.
 *
 * @param shell The PowerShell executable to run.
 * @param wsl Whether this runs under WSL, where paths need converting.
 */
class WindowsClipboard(
    private val runner: Clipboards.Runner,
    private val shell: String = "powershell",
    private val wsl: Boolean = false,
) : Clipboard {
    override val name =
        if (wsl) "Windows' clipboard, through powershell.exe" else "PowerShell"

    override fun read(): Clipped {
        val result = runner.run(ps(READ), null, true)
        if (result.first != 0) {
            throw OrknuxException(
                "PowerShell could not read the clipboard (it exited with ${result.first}).",
            )
        }
        // The reply is only a tag, a colon and base64, so ASCII decoding is enough, and trimming
        // drops PowerShell's trailing newline.
        val reply = result.second.toString(US_ASCII).trim()
        val tag = reply.substringBefore(':')
        // Malformed base64 gives Empty instead of an exception; `EMPTY:` decodes to zero bytes and
        // reaches the else branch.
        val body =
            runCatching { Base64.getDecoder().decode(reply.substringAfter(':', "")) }
                .getOrNull() ?: return Clipped.Empty
        return when (tag) {
            "TEXT" -> Clipped.Text(body.toString(UTF_8))
            "FILES" ->
                Clipped.Files(
                    body
                        .toString(UTF_8)
                        .lines()
                        .filter { it.isNotBlank() }
                        .map { if (wsl) converted(it.trim(), "-u") else it },
                )
            "IMAGE" -> Clipped.Image(Picture(body, "image/png"))
            else -> Clipped.Empty
        }
    }

    override fun write(picture: Picture) {
        // The suffix gives the temp file the picture's extension, which `FromFile` can use to
        // recognise the format.
        val file = Files.createTempFile("orknux-copy-", ".${picture.extension}")
        try {
            Files.write(file, picture.bytes)
            // PowerShell runs on the Windows side, so under WSL it needs the Windows form of the
            // temp path.
            val path = if (wsl) converted(file.toString(), "-w") else file.toString()
            val status =
                runner
                    .run(
                        ps(WRITE.replace("{path}", path.replace("'", "''"))),
                        null,
                        true,
                    ).first
            if (status != 0) {
                throw OrknuxException("Windows did not take the picture onto the clipboard.")
            }
        } finally {
            // The file is deleted only after PowerShell exits, since WRITE copies the image into a
            // bitmap and disposes the original.
            Files.deleteIfExists(file)
        }
    }

    /** Converts [path] with `wslpath` and [flag], keeping [path] when that yields nothing. */
    private fun converted(
        path: String,
        flag: String,
    ): String {
        val meant = output(runner, listOf("wslpath", flag, path))?.toString(UTF_8)?.trim()
        return if (meant.isNullOrEmpty()) path else meant
    }

    /** The command line that runs [script] in PowerShell. */
    private fun ps(script: String): List<String> = command(shell, script)

    companion object {
        /**
         * Prints what is on the clipboard as a tag (`IMAGE`, `FILES`, `TEXT` or `EMPTY`),
         * a colon, and the content in base64.
         */
        val READ: String =
            "Add-Type -AssemblyName System.Windows.Forms, System.Drawing\n" +
                "\$c = [System.Windows.Forms.Clipboard]\n" +
                "if (\$c::ContainsImage()) { \$m = New-Object IO.MemoryStream; " +
                "\$c::GetImage().Save(\$m, [System.Drawing.Imaging.ImageFormat]::Png); " +
                "'IMAGE:' + [Convert]::ToBase64String(\$m.ToArray()) }\n" +
                "elseif (\$c::ContainsFileDropList()) { 'FILES:' + " +
                "[Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes(" +
                "(\$c::GetFileDropList() -join \"`n\"))) }\n" +
                "elseif (\$c::ContainsText()) { 'TEXT:' + " +
                "[Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes(\$c::GetText())) }\n" +
                "else { 'EMPTY:' }"

        /**
         * Loads the image from `{path}` and puts a bitmap copy of it on the clipboard.
         */
        val WRITE: String =
            "Add-Type -AssemblyName System.Windows.Forms, System.Drawing\n" +
                "\$i = [System.Drawing.Image]::FromFile('{path}')\n" +
                "[System.Windows.Forms.Clipboard]::SetDataObject(" +
                "(New-Object System.Drawing.Bitmap \$i), \$true)\n" +
                "\$i.Dispose()"

        /**
         * PowerShell takes an encoded command as base64 of UTF-16LE.
         */
        fun command(
            shell: String,
            script: String,
        ): List<String> {
            // For example, the script "a" becomes the bytes 61 00, encoded as "YQA=". Encoding
            // avoids quoting the script on the command line.
            val encoded =
                Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
            // `-STA` is needed because `System.Windows.Forms.Clipboard` only works on a
            // single-threaded apartment thread.
            return listOf(shell, "-NoProfile", "-NonInteractive", "-STA", "-EncodedCommand", encoded)
        }
    }
}
