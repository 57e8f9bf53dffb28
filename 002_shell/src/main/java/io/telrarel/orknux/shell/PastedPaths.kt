package io.telrarel.orknux.shell

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Regex

/**
 * Whether a pasted line names files rather than being a command — and the
 * paths, if so.
 */
internal object PastedPaths {

    /** Line STARTS path-shaped (absolute, home, relative, Windows) or IS a file URI. */
    private val PATH_START = Regex("""^(/|~[/\\]|~$|\./|\.\./|[A-Za-z]:[\\/]|\\\\|file://)""")

    /**
     * Every path named in [line], or null when the line is a command.
     *
     * The whole line is tried as one path first, since a path may contain
     * whitespace. Otherwise the line is split into words, and every word must
     * be an existing path.
     */
    fun detect(
        line: String,
        home: String = System.getProperty("user.home"),
        exists: (String) -> Boolean = { runCatching { Files.isRegularFile(Path.of(it)) }.getOrDefault(false) },
    ): List<String>? {
        val whole = line.trim()
        // A multi-line paste is treated as a command, never as paths.
        if (whole.isEmpty() || '\n' in whole) return null

        val unquoted = unquote(whole)
        // An existing file named by the whole line wins over splitting, so "/tmp/my file.txt"
        // stays one path.
        clean(unquoted, home)?.takeIf(exists)?.let { return listOf(it) }

        val paths = tokens(whole) ?: return null
        // One word that isn't path-shaped makes the whole line a command.
        val cleaned = paths.map { clean(it, home) ?: return null }
        // Every word must exist; "ls /etc/hosts" fails because "ls" isn't path-shaped, and an
        // empty word list is never paths.
        return cleaned.takeIf { it.isNotEmpty() && it.all(exists) }
    }

    /**
     * Strips one pair of matching quotes wrapped around the whole line, so a
     * quoted path is one path, spaces and all.
     */
    private fun unquote(whole: String): String =
        if (whole.length >= 2 && (whole.first() == '"' && whole.last() == '"' || whole.first() == '\'' && whole.last() == '\'')) whole.substring(1, whole.length - 1)
        else whole

    /** Expands home and turns a file URI into a path. Null if it isn't path-shaped at all. */
    fun clean(token: String, home: String): String? {
        val t = token
        if (!t.contains(PATH_START)) return null
        return when {
            // A file URI that URI or Path.of rejects gives null rather than an exception.
            t.startsWith("file://") -> runCatching { Path.of(URI(t)).toString() }.getOrNull()
            t == "~"                -> home
            // Only "~" alone or "~/" and "~\" expand; "~user/x" isn't matched by PATH_START.
            t.startsWith("~/") || t.startsWith("~\\") -> home + t.substring(1)
            else -> t
        }
    }

    /**
     * Splits [line] into shell-style words, honouring quotes and backslash
     * escapes; null when a quote is left open.
     */
    fun tokens(line: String): List<String>? {
        // Whether the word so far reads as a Windows path (`C:\` or `\\`).
        fun windowsWord(word: StringBuilder): Boolean =
            word.contains(Regex("""^[A-Za-z]:\\|^\\\\"""))

        val out = ArrayList<String>()
        val word = StringBuilder()
        var quote: Char? = null
        var anyToken = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                quote != null -> when (c) {
                    // Inside quotes nothing is escaped; only the opening quote character closes
                    // them.
                    quote -> quote = null
                    else  -> word.append(c)
                }
                // An empty pair of quotes still produces an empty word.
                c == '"' || c == '\'' -> { quote = c; anyToken = true }
                // A backslash escapes the next character, except inside a word that
                // already reads as Windows, at the start of a `\\` run, or right
                // after a bare drive letter.
                c == '\\' && i + 1 < line.length
                    && !windowsWord(word)
                    && (word.isNotEmpty() || line[i + 1] != '\\')
                    && word.toString() != "\\"
                    && !(word.length == 2 && word[1] == ':') -> {
                    // The escaped character is consumed too, so "a\ b" is the single word "a b".
                    word.append(line[i + 1]); i++; anyToken = true
                }
                // Unquoted whitespace ends a word.
                c.isWhitespace() -> { if (anyToken) out.add(word.toString()); word.setLength(0); anyToken = false }
                else -> { word.append(c); anyToken = true }
            }
            i++
        }
        // A dangling backslash at the very end is kept as a literal character.
        if (quote != null) return null // an unterminated quote is a mistake, not a guess
        if (anyToken) out.add(word.toString())
        return out
    }
}
