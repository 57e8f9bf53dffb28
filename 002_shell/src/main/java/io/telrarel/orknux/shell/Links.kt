package io.telrarel.orknux.shell

import java.net.URI
import java.nio.file.Path

/**
 * Hyperlinks for terminal output.
 *
 * With OSC 8 the terminal holds the real target behind the shown text. Without it the shown text
 * is kept and the full target is appended after it.
 */
class Links(val osc8: Boolean, private val server: String?) {

    /** A server-relative link (`/tmp/notes.md`) made absolute against the server it came from. */
    fun absolute(url: String): String =
        if (server != null && url.startsWith("/") && !url.startsWith("//")) server.trimEnd('/') + url else url

    /** Text shown for a link to [url], styled in place rather than wrapping it. */
    fun link(text: String, url: String, styled: (String) -> String = { it }): String {
        // Server-relative paths get the server prefix; protocol-relative `//host/...` links and
        // full URLs pass through unchanged.
        val target = absolute(url)
        return when {
            osc8 -> hyperlink(target, styled(text))
            // When the text already is the link, showing it twice would only repeat it, so the
            // absolute target alone is shown.
            text == url || text == target -> styled(target)
            else -> "${styled(text)} ($target)"
        }
    }

    companion object {
        /** An OSC 8 hyperlink: the target rides the escape, the readable text stays on screen. */
        fun hyperlink(url: String, text: String): String = "\u001b]8;;$url\u001B\\$text\u001B]8;;\u001B\\"

        /**
         * Whether links may be coded as OSC 8 for this terminal.
         *
         * An explicit "osc8" or "plain" setting wins, even without colour. Otherwise terminals
         * known not to handle the escape get plain links.
         */
        fun osc8For(
            setting: String,
            depth: ColourDepth,
            env: Map<String, String> = System.getenv(),
            os: String = System.getProperty("os.name"),
        ): Boolean = when (setting) {
            "osc8" -> true
            "plain" -> false
            else -> when {
                // Without colour the output is treated as not a full terminal, so no escapes are
                // sent unless "osc8" is set explicitly.
                depth == ColourDepth.NONE -> false
                // Terminals that would print the escape literally.
                env["TERM"] == "dumb" || env["TERM"] == "linux" -> false
                env["TERM_PROGRAM"] == "Apple_Terminal" -> false
                // On Windows only Windows Terminal, which sets WT_SESSION, gets OSC 8; the classic
                // console does not.
                Platform.isWindows(os) -> env.containsKey("WT_SESSION")
                else -> true
            }
        }

        /**
         * Hand [url] to the operating system's handler. Returns once the handler is started, without
         * waiting for it.
         */
        fun open(
            url: String,
            os: String = System.getProperty("os.name"),
            env: Map<String, String> = System.getenv(),
        ) {
            // WSL is checked before the OS name, since under WSL the JVM reports Linux but a
            // Windows app must open the link.
            val command = when {
                // Under WSL the target goes to a Windows app, so it is given in Windows's own form.
                "WSL_DISTRO_NAME" in env -> listOf("explorer.exe", windowsTarget(url))
                Platform.isWindows(os) -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
                os.lowercase().contains("mac") -> listOf("open", url)
                else -> listOf("xdg-open", url)
            }
            // Output is discarded so the handler never blocks on a full pipe; the process is not
            // waited for.
            ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }

        /**
         * The `file://` URI for a path in [text] (absolute, `~/` or a Windows drive path), or null
         * when it doesn't look like a file path.
         *
         * Under WSL, paths under `/mnt/<drive>` map to that Windows drive and any other path is
         * reached through `wsl.localhost`.
         */
        fun fileTarget(
            text: String,
            env: Map<String, String> = System.getenv(),
            home: String = System.getProperty("user.home"),
        ): String? {
            val path = text.trim()
            // Multi-line text and anything already carrying a scheme are not treated as paths.
            if (path.isEmpty() || '\n' in path || "://" in path) return null
            windowsPath(path)?.let { return fileUri(it) }
            val posix =
                when {
                    // Only `~/` expands, using [home] with any trailing slash dropped: `~/a.txt`
                    // with home `/home/u/` gives `/home/u/a.txt`.
                    path.startsWith("~/") -> home.trimEnd('/') + path.substring(1)
                    path.startsWith("/") -> path
                    else -> return null
                }
            // A bare single segment like `/tmp` or `/usr` needs a dot to count as a file; `/tmp/x`
            // or `/a.md` pass.
            if ('/' !in posix.trimEnd('/').removePrefix("/") && '.' !in posix) return null
            val distro = env["WSL_DISTRO_NAME"]
            if (distro != null) {
                wslDriveOf(posix)?.let { return fileUri(it) }
                return fileUri("/$distro$posix", host = "wsl.localhost")
            }
            return fileUri(posix)
        }

        /** A `file:` URL in the shape Windows Explorer takes it; anything else passes through. */
        fun windowsTarget(url: String): String {
            if (!url.startsWith("file:")) return url
            val uri = runCatching { URI(url) }.getOrNull() ?: return url
            val path = uri.path ?: return url
            return when {
                !uri.host.isNullOrEmpty() -> "\\\\${uri.host}${path.replace('/', '\\')}"
                // `/C:/tmp/x` drops the leading slash and becomes `C:\tmp\x`.
                Regex("""^/[A-Za-z]:""").containsMatchIn(path) -> path.removePrefix("/").replace('/', '\\')
                else -> url
            }
        }

        /** Absolute path to its `file://` URI. */
        fun fileUrl(path: Path): String = path.toAbsolutePath().normalize().toUri().toString()

        /** `/mnt/c/tmp/x` under WSL -> `C:/tmp/x`; null for anything not under a mounted drive. */
        private fun wslDriveOf(posix: String): String? {
            val m = Regex("""^/mnt/([a-z])(/.*)?$""").find(posix) ?: return null
            val drive = m.groupValues[1].uppercase()
            // A bare `/mnt/c` maps to the drive root `C:/`.
            val rest = m.groupValues[2].ifEmpty { "/" }
            return "$drive:$rest"
        }

        /** A Windows drive path as `C:/...`; null for anything else. */
        private fun windowsPath(path: String): String? {
            val win = Regex("""^([A-Za-z]):[\\/](.*)$""").find(path) ?: return null
            val drive = win.groupValues[1].uppercase()
            return "$drive:/" + win.groupValues[2].replace('\\', '/')
        }

        /**
         * Null when the URI constructor rejects the path.
         */
        private fun fileUri(p: String, host: String = ""): String? =
            runCatching { URI("file", host, if (p.startsWith("/")) p else "/$p", null).toASCIIString() }.getOrNull()
    }
}
