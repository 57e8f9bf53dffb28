package io.telrarel.orknux.server.design

/**
 * The highlighting of a document's code blocks, shared by the HTML, PDF and ODT writers: a
 * language's name in one canonical form, and code cut into runs of text, each with the colour
 * it is drawn in (keywords, strings, comments and numbers), or none for the rest.
 */
object DocumentCode {
    /** One piece of code and its colour as `#rrggbb`, null when drawn plainly. */
    data class Run(val text: String, val colour: String?)

    /**
     * Each character of quotes both opens and closes a string; empty quotes means no strings. A
     * null blockComment means the language has none.
     */
    private class Language(
        val name: String,
        val aliases: Set<String>,
        val keywords: Set<String>,
        val lineComments: List<String>,
        val blockComment: Pair<String, String>?,
        val quotes: String,
    )

    /**
     * Colours as #rrggbb, one per kind of run.
     */
    private const val KEYWORD = "#0033b3"
    private const val STRING = "#067d17"
    private const val COMMENT = "#8c8c8c"
    private const val NUMBER = "#1750eb"

    /**
     * Splits on single spaces; empty pieces from doubled spaces are dropped.
     */
    private fun words(text: String) = text.split(' ').filter { it.isNotEmpty() }.toSet()

    private val C_LIKE = words(
        "if else for while do return break continue switch case default new class interface enum " +
            "public private protected static final abstract void try catch finally throw throws import " +
            "package extends implements this super null true false const",
    )

    /**
     * find takes the first language whose name or alias equals the lowercased key, so "Kotlin" and
     * "KT" both give kotlin. Names and aliases must therefore be lowercase.
     */
    private val LANGUAGES = listOf(
        Language("kotlin", setOf("kt", "kts"), C_LIKE + words("fun val var when object data sealed open override companion is in as by internal lateinit suspend typealias"), listOf("//"), "/*" to "*/", "\"'"),
        Language("java", emptySet(), C_LIKE + words("int long double float boolean char byte short var record"), listOf("//"), "/*" to "*/", "\"'"),
        Language("javascript", setOf("js", "jsx", "node"), C_LIKE + words("function let var const async await yield typeof instanceof undefined of in export from"), listOf("//"), "/*" to "*/", "\"'`"),
        Language("typescript", setOf("ts", "tsx"), C_LIKE + words("function let var const async await type interface namespace declare readonly keyof as of in export from undefined"), listOf("//"), "/*" to "*/", "\"'`"),
        Language("python", setOf("py", "python3"), words("def class if elif else for while return import from as try except finally raise with lambda yield pass break continue and or not in is None True False global nonlocal async await"), listOf("#"), null, "\"'"),
        Language("go", setOf("golang"), words("func package import var const type struct interface map chan go defer if else for range return switch case default break continue select nil true false"), listOf("//"), "/*" to "*/", "\"'`"),
        Language("rust", setOf("rs"), words("fn let mut pub struct enum impl trait use mod crate self Self match if else for while loop return break continue as ref where move async await true false const static unsafe"), listOf("//"), "/*" to "*/", "\""),
        Language("c", setOf("h"), C_LIKE + words("int long char float double unsigned signed struct union typedef sizeof extern register volatile goto"), listOf("//"), "/*" to "*/", "\"'"),
        Language("cpp", setOf("c++", "cc", "hpp", "cxx"), C_LIKE + words("int long char float double unsigned bool struct union typedef sizeof namespace using template typename auto nullptr virtual delete"), listOf("//"), "/*" to "*/", "\"'"),
        Language("csharp", setOf("cs", "c#"), C_LIKE + words("int long string bool var using namespace async await foreach in out ref override virtual readonly"), listOf("//"), "/*" to "*/", "\"'"),
        Language("sql", setOf("postgresql", "mysql", "sqlite"), words("select from where and or not insert into values update set delete create table drop alter index join left right inner outer on group by order having limit as null is in like distinct union all primary key"), listOf("--"), "/*" to "*/", "'\""),
        Language("bash", setOf("sh", "shell", "zsh"), words("if then else elif fi for while do done case esac function return in export local echo exit"), listOf("#"), null, "\"'"),
        Language("json", emptySet(), words("true false null"), emptyList(), null, "\""),
        Language("yaml", setOf("yml"), words("true false null yes no"), listOf("#"), null, "\"'"),
        Language("html", setOf("htm"), emptySet(), emptyList(), "<!--" to "-->", "\"'"),
        Language("xml", setOf("svg"), emptySet(), emptyList(), "<!--" to "-->", "\"'"),
        Language("css", setOf("scss"), emptySet(), emptyList(), "/*" to "*/", "\"'"),
        Language("markdown", setOf("md"), emptySet(), emptyList(), null, ""),
    )

    private fun find(language: String?): Language? {
        // A null, empty or blank language finds nothing.
        val key = language?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        return LANGUAGES.firstOrNull { it.name == key || key in it.aliases }
    }

    /** The canonical name of [language], or null when it is not one this highlights. */
    fun named(language: String): String? = find(language)?.name

    /** [code] cut into runs; an unknown [language] gives the whole code as one plain run. */
    fun runs(code: String, language: String?): List<Run> {
        // An unknown language gives one plain run, or no runs for empty code.
        val lang = find(language) ?: return if (code.isEmpty()) emptyList() else listOf(Run(code, null))
        val runs = ArrayList<Run>()
        val plain = StringBuilder()
        // Plain pieces are gathered into one run until a coloured run or the end. Coloured runs
        // are never merged.
        fun add(text: String, colour: String?) {
            if (colour == null) { plain.append(text); return }
            if (plain.isNotEmpty()) { runs.add(Run(plain.toString(), null)); plain.clear() }
            runs.add(Run(text, colour))
        }
        var at = 0
        while (at < code.length) {
            // Comments are tried before quotes, so a quote inside a comment opens no string.
            val line = lang.lineComments.firstOrNull { code.startsWith(it, at) }
            val block = lang.blockComment?.takeIf { code.startsWith(it.first, at) }
            val c = code[at]
            when {
                line != null -> {
                    // A line comment stops before the newline, which stays plain.
                    val end = code.indexOf('\n', at).let { if (it < 0) code.length else it }
                    add(code.substring(at, end), COMMENT); at = end
                }
                block != null -> {
                    val close = code.indexOf(block.second, at + block.first.length)
                    val end = if (close < 0) code.length else close + block.second.length
                    add(code.substring(at, end), COMMENT); at = end
                }
                c in lang.quotes -> {
                    var end = at + 1
                    // A backslash skips the next character. A string ends at its own quote or at a
                    // newline, and an unclosed one takes that newline into its run.
                    while (end < code.length && code[end] != c && code[end] != '\n') end += if (code[end] == '\\') 2 else 1
                    // A trailing backslash can push end past the text; this clamps it.
                    end = minOf(code.length, end + 1)
                    add(code.substring(at, end), STRING); at = end
                }
                // A digit starts a number only after a non-word character, so "x1" stays one word.
                // The run then takes letters, dots and underscores, as in "0x1F", "1_000" or
                // "3.14f".
                c.isDigit() && (at == 0 || !code[at - 1].isLetterOrDigit() && code[at - 1] != '_') -> {
                    var end = at
                    while (end < code.length && (code[end].isLetterOrDigit() || code[end] == '.' || code[end] == '_')) end++
                    add(code.substring(at, end), NUMBER); at = end
                }
                // isLetter includes non-ASCII letters.
                c.isLetter() || c == '_' -> {
                    var end = at
                    while (end < code.length && (code[end].isLetterOrDigit() || code[end] == '_')) end++
                    val word = code.substring(at, end)
                    // Only SQL matches keywords in any case ("SELECT"); the other languages match
                    // case exactly.
                    val keyword = word in lang.keywords || lang.name == "sql" && word.lowercase() in lang.keywords
                    add(word, if (keyword) KEYWORD else null); at = end
                }
                else -> { add(c.toString(), null); at++ }
            }
        }
        // Flushes the plain text left after the last coloured run.
        if (plain.isNotEmpty()) runs.add(Run(plain.toString(), null))
        return runs
    }
}
